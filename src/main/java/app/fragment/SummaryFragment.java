/*
 * Shows a broker-activity quote table with selectable columns, plus a side settings panel, a
 * broker search drop-down and a slide-out order and trade book. onCreateView builds all views once
 * and caches them in rootView. BrokerActivityController gets every click and calls back into the
 * public methods here: toggleSettingPanel, setQuoteRowCode, toggleOrderBook, updateBooks and the
 * book setters. State is shared through StockData statics (selectedBroker, brokers,
 * shownActivities, hasSyariahAccount, shariaCodes) and through the sort state in quoteAdapter.
 * Methods that touch quoteAdapter or the views need onCreateView to have run first, and
 * updateBookAdapters needs setBookAdapters to have run first.
 */
package app.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ListItemAdapter;
import app.adapter.OrderBookAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.SortableStockAdapter;
import app.adapter.TradeBookAdapter;
import app.broker.controller.BrokerActivityController;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FeedConfig.ViewType;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.PriceRecord;
import app.model.Position2;
import app.model.Trade;
import app.model.TradeSummary;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.view.SortableHeader;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

public class SummaryFragment extends Fragment {
	
	//common
	private View rootView;
	/**
	 * Created in onCreateView with this fragment and released in onDestroy. Between those calls it
	 * listens to the buttons, the header titles, the quote list and the cover view.
	 */
	private BrokerActivityController controller;
	/**
	 * Shows the code of the selected broker's company. selectStock sets it, and onCreateView sets
	 * it once at start-up.
	 */
	private TextView quoteTitleView;
	
	//main
	private View mainContentView;
	
	//quote
	private List<SortableHeader> quoteRows;
	/**
	 * Holds the column selection. getSelected gives the chosen activity names in column order, and
	 * the selection is only committed when the settings panel closes.
	 */
	private SelectionAdapter settingAdapter;
	/**
	 * Backs the quote list over StockData.shownActivities. It keeps the current sort field and
	 * direction, which updateQuoteRows and setQuoteRowCode read back.
	 */
	private SortableStockAdapter quoteAdapter;
	
	//setting panel and slide widths
	private View settingView;
	/**
	 * Slides left with the main content while the settings panel is open, and its clicks go to the
	 * controller.
	 */
	private View coverView;
	/**
	 * Stays -1 until computeWidths measures the root view. It is the width the order book opens
	 * to.
	 */
	private int slideWidth = -1;
	/**
	 * Zero means the root view has not been measured yet, so computeWidths tries again on the next
	 * call.
	 */
	private int containerWidth = 0;
	
	//search
	private View searchBrokerView;
	private EditText searchEditText;
	private ListItemAdapter searchAdapter;
	
	/**
	 * Null unless the user has a sharia account. When it exists, its visibility is the only record
	 * of whether the sharia filter is on.
	 */
	private View shariaActiveView; 
	
	
	/**
	 * Views for order book
	 */
	private OrderBookAdapter orderBookAdapter;
	/**
	 * Both book adapters stay null until setBookAdapters runs, and each call to it replaces them.
	 */
	private TradeBookAdapter tradeBookAdapter;
	/**
	 * Its width is the open state. Zero means hidden, and any other width means shown.
	 */
	private View orderBookView;
	private TextView stockCodeView;
	private TextView stockNameView;
	private TextView lastValueView;
	/**
	 * Each holder pairs a name label with a value label. updateBooks fills and colors all eight of
	 * them.
	 */
	private StatusLabelHolder prevStatus;
	private StatusLabelHolder openStatus;
	private StatusLabelHolder highStatus;
	private StatusLabelHolder lowStatus;
	private StatusLabelHolder volumeStatus;
	private StatusLabelHolder valueStatus;
	private StatusLabelHolder changePercentStatus;
	private StatusLabelHolder changeStatus;
	
	/**
	 * Releases the controller.
	 */
	@Override
	public void onDestroy() {
		// The controller is only created in onCreateView, so it can be null if the view was never
		// built.
		if (controller != null) controller.destroy();
		super.onDestroy();
	}
	
	/**
	 * Returns whether the sharia filter is active.
	 */
	public boolean isShariaActive() {
		// When there is no sharia account the view is null, so this returns false.
		if (shariaActiveView != null && shariaActiveView.getVisibility() == View.VISIBLE) return true;
		else return false;
	}
	
	/**
	 * Does nothing before setBookAdapters has created the adapter. The same holds for the trade
	 * book below.
	 */
	public void notifyOrderBookChanged() {
		if (orderBookAdapter != null) orderBookAdapter.notifyDataSetChanged();
	}
	
	public void notifyTradeBookChanged() {
		if (tradeBookAdapter != null) tradeBookAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The sort is re-applied before notifying, so rows whose values changed move to their right
	 * place in the current order.
	 */
	public void reloadQuotes() {
		quoteAdapter.reapplySort();
		quoteAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Function to toggle broker settings panel
	 * @param show true if setting panel should be displayed
	 */
	public void toggleSettingPanel(boolean show) {
		// The panel is first widened to 250 dp. Then the main content and the cover both slide
		// left by that same width, so the panel shows at the right edge.
		if (show) {
			
			float width = FormatUtil.dpToPx(getActivity(), 250);
			ViewGroup.LayoutParams lp = settingView.getLayoutParams();
			lp.width = (int) width;
			settingView.setLayoutParams(lp);
			
			// setListener(null) removes the end listener left by an earlier hide, because a view's
			// property animator keeps its listener. Without it, the hide's commit steps would run
			// again when this show finishes.
			mainContentView.animate().setListener(null).translationX(-width).start();
			coverView.animate().translationX(-width).start();
			coverView.setVisibility(View.VISIBLE);
			
		} else {
			
			// The cover snaps back at once, but the panel collapse and the selection commit wait
			// until the main content has slid home.
			mainContentView.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
				public void onAnimationEnd(Animator animation) {
					
					ViewGroup.LayoutParams lp = settingView.getLayoutParams();
					lp.width = 0;
					settingView.setLayoutParams(lp);
					// collectChecked must run first, because updateQuoteRows and
					// saveBrokerActivities both read getSelected.
					settingAdapter.collectChecked();
					updateQuoteRows();
					if (controller != null) controller.saveBrokerActivities(settingAdapter.getSelected());
					quoteAdapter.notifyDataSetChanged();
				}
			}).start();
			
			coverView.animate().translationX(0).start();
			coverView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Has no effect without a sharia account. Turning the filter on uses refreshSelectedStocks,
	 * and turning it off uses refreshSelectedByMode(true), the same pairing that selectStock uses.
	 */
	public void setShariaVisible(boolean visible) {
		if (shariaActiveView != null) {
			if (visible) {
				shariaActiveView.setVisibility(View.VISIBLE);
				FormatUtil.refreshSelectedStocks();
				quoteAdapter.reapplySort();
				quoteAdapter.notifyDataSetChanged();
			} else {
				shariaActiveView.setVisibility(View.GONE);
				FormatUtil.refreshSelectedByMode(true);
				quoteAdapter.reapplySort();
				quoteAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view tree is built only on the first call. Later calls return the same rootView, and
		// container and savedInstanceState are not used again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_summary, container, false);
			// The selection is refreshed before the quote adapter is built over
			// StockData.shownActivities.
			FormatUtil.refreshSelectedByMode(true);
			
			/* View listing */
			coverView = rootView.findViewById(R.id.view_cover);
			mainContentView = rootView.findViewById(R.id.linearLayout_mainContent);
			settingView = rootView.findViewById(R.id.linearLayout_setting);
			View contentContainer = rootView.findViewById(R.id.content_container);
			searchBrokerView = rootView.findViewById(R.id.linearLayout_searchBroker);
			// Hidden until the search box gets focus. Then the focus listener grows it to full
			// height.
			searchBrokerView.setVisibility(View.GONE);
			
			orderBookView = rootView.findViewById(R.id.linearLayout_orderBook);
			stockCodeView = (TextView) orderBookView.findViewById(R.id.textView_stockCode);
			stockNameView = (TextView) orderBookView.findViewById(R.id.textView_stockName);
			lastValueView = (TextView) orderBookView.findViewById(R.id.textView_lastValue);
			
			// Every status include uses the same two child IDs, so each lookup is scoped to its
			// own include. In order, slots 1 to 8 hold prev, open, high, low, chg, ch(%), vol and
			// val.
			View status1 = rootView.findViewById(R.id.status_1);
			prevStatus = new StatusLabelHolder(
					(TextView) status1.findViewById(R.id.textView_statusName),
					(TextView) status1.findViewById(R.id.textView_statusValue)
					);
			prevStatus.setName("Prev: ");
			
			View status2 = rootView.findViewById(R.id.status_2);
			openStatus = new StatusLabelHolder(
					(TextView) status2.findViewById(R.id.textView_statusName),
					(TextView) status2.findViewById(R.id.textView_statusValue)
					);
			openStatus.setName("Open: ");
			
			View status3 = rootView.findViewById(R.id.status_3);
			highStatus = new StatusLabelHolder(
					(TextView) status3.findViewById(R.id.textView_statusName),
					(TextView) status3.findViewById(R.id.textView_statusValue)
					);
			highStatus.setName("High: ");
			
			View status4 = rootView.findViewById(R.id.status_4);
			lowStatus = new StatusLabelHolder(
					(TextView) status4.findViewById(R.id.textView_statusName),
					(TextView) status4.findViewById(R.id.textView_statusValue)
					);
			lowStatus.setName("Low: ");
			
			View status5 = rootView.findViewById(R.id.status_5);
			changeStatus = new StatusLabelHolder(
					(TextView) status5.findViewById(R.id.textView_statusName),
					(TextView) status5.findViewById(R.id.textView_statusValue)
					);
			changeStatus.setName("Chg: ");
			
			View status6 = rootView.findViewById(R.id.status_6);
			changePercentStatus = new StatusLabelHolder(
					(TextView) status6.findViewById(R.id.textView_statusName),
					(TextView) status6.findViewById(R.id.textView_statusValue)
					);
			changePercentStatus.setName("Ch(%): ");
			
			View status7 = rootView.findViewById(R.id.status_7);
			volumeStatus = new StatusLabelHolder(
					(TextView) status7.findViewById(R.id.textView_statusName),
					(TextView) status7.findViewById(R.id.textView_statusValue)
					);
			volumeStatus.setName("Vol: ");
			
			View status8 = rootView.findViewById(R.id.status_8);
			valueStatus = new StatusLabelHolder(
					(TextView) status8.findViewById(R.id.textView_statusName),
					(TextView) status8.findViewById(R.id.textView_statusValue)
					);
			valueStatus.setName("Val: ");
			
			searchEditText = (EditText) rootView.findViewById(R.id.editText_brokerSearch);
			final ListView companySearch = (ListView) rootView.findViewById(R.id.listView_brokerSearch);
			searchAdapter = new ListItemAdapter(getActivity(), R.layout.adapter_search, R.id.textView_search_code, R.id.textView_search_name, TradeSummary.class);
			companySearch.setAdapter(searchAdapter);
			// Every keystroke rebuilds the suggestions from StockData.brokers in list order. A
			// broker matches when its label or its code contains the text, ignoring case. For
			// example, "ab" matches code "XAB" or label "Abc". Empty text matches every broker, so
			// clearing the box lists them all.
			searchEditText.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					List<TradeSummary> suggest = new ArrayList<TradeSummary> ();
					String search = s.toString().toUpperCase();
					for (int i=0; i < StockData.brokers.size(); i++) {
						TradeSummary data = StockData.brokers.get(i);
						if (data.getLabel().toUpperCase().contains(search) || data.getCode().toUpperCase().contains(search)) {
							suggest.add(data);
						}
					}
					searchAdapter.setItems(suggest);
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				public void afterTextChanged(Editable s) {
					
				}
			});
			
			searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On focus the hint is blanked and the text goes left-aligned. The panel then
					// grows from 0 to the main content's height, and the keyboard is shown only
					// after that animation ends.
					if (hasFocus) {
						searchEditText.setHint(R.string.space);
						searchEditText.setGravity(Gravity.LEFT);
						searchBrokerView.setVisibility(View.VISIBLE);
						ValueAnimator valueAnimator = MenuHelper.animateHeight(
								0, 
								mainContentView.getHeight(),
								searchBrokerView);
						
						valueAnimator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								MainActivity main = (MainActivity) getActivity();
								main.setKeyboardVisible(searchEditText, true);
							}
						});
						valueAnimator.start();
					} else {
						// On losing focus the panel shrinks from its current height. When it ends,
						// setText("") fires onTextChanged with empty text, which refills the list
						// with every broker before the panel is shown again.
						ValueAnimator valueAnimator= MenuHelper.animateHeight(searchBrokerView.getHeight(), 0, searchBrokerView);
						valueAnimator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								searchBrokerView.setVisibility(View.GONE);
								searchEditText.setHint(R.string.search_broker);
								searchEditText.setText("");
								searchEditText.setGravity(Gravity.CENTER);
							}
						});
						valueAnimator.start();
					}
					
					// The search button and the clear button swap visibility on every focus
					// change.
					rootView.findViewById(R.id.button_searchBroker).setVisibility(hasFocus ? View.GONE : View.VISIBLE);
					rootView.findViewById(R.id.button_clear_searchBroker).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
					
				}
			});
			
			// The title is filled only when selectedBroker resolves to a company; selectStock fills
			// it when a broker is picked from the search.
			TradeSummary stock = FormatUtil.findCompany(StockData.selectedBroker);
			quoteTitleView = (TextView) contentContainer.findViewById(R.id.textView_quoteTitle);
			quoteTitleView.setVisibility(View.VISIBLE);
			if (stock != null) {
				quoteTitleView.setText(stock.getCode());
			}
			
			// The service call gets the selectedBroker value from before the click, since
			// selectStock replaces it on the next lines. Items that are not TradeSummary are
			// ignored.
			companySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Object o = parent.getItemAtPosition(position);
					if (o instanceof TradeSummary) {
						ServiceRequests.setBrokerActivities(getActivity(), false, StockData.selectedBroker);
						String code = ((TradeSummary) o).getLabel();
						TradeSummary stock = FormatUtil.findCompany(code);
						selectStock(stock);
						setSearchFocused(false);
						// The company label, not its code, is the key for lookup, selectedBroker
						// and sorting.
						controller.saveBrokerCode(code);
					}
				}
			});
			
			/* Init quotes */
			quoteRows = new ArrayList<SortableHeader>();
			quoteRows.add(new SortableHeader(
					(TextView) contentContainer.findViewById(R.id.textView_quoteCode),
					(ImageView) contentContainer.findViewById(R.id.imageView_quoteCode),
					null));
			quoteRows.add(new SortableHeader(
					(TextView) contentContainer.findViewById(R.id.textView_quote1),
					(ImageView) contentContainer.findViewById(R.id.imageView_quote1),
					contentContainer.findViewById(R.id.quoteHeader1)));
			quoteRows.add(new SortableHeader(
					(TextView) contentContainer.findViewById(R.id.textView_quote2),
					(ImageView) contentContainer.findViewById(R.id.imageView_quote2),
					contentContainer.findViewById(R.id.quoteHeader2)));
			quoteRows.add(new SortableHeader(
					(TextView) contentContainer.findViewById(R.id.textView_quote3),
					(ImageView) contentContainer.findViewById(R.id.imageView_quote3),
					contentContainer.findViewById(R.id.quoteHeader3)));
			quoteRows.add(new SortableHeader(
					(TextView) contentContainer.findViewById(R.id.textView_quote4),
					(ImageView) contentContainer.findViewById(R.id.imageView_quote4),
					contentContainer.findViewById(R.id.quoteHeader4)));
			quoteRows.add(new SortableHeader(
					(TextView) contentContainer.findViewById(R.id.textView_quote5),
					(ImageView) contentContainer.findViewById(R.id.imageView_quote5),
					contentContainer.findViewById(R.id.quoteHeader5)));
			
			/* Extra columns in landscape only */
			if (FormatUtil.isLandscape()) {
				quoteRows.add(new SortableHeader(
						(TextView) contentContainer.findViewById(R.id.textView_quote6),
						(ImageView) contentContainer.findViewById(R.id.imageView_quote6),
						contentContainer.findViewById(R.id.quoteHeader6)));
				
				quoteRows.add(new SortableHeader(
						(TextView) contentContainer.findViewById(R.id.textView_quote7),
						(ImageView) contentContainer.findViewById(R.id.imageView_quote7),
						contentContainer.findViewById(R.id.quoteHeader7)));
			}
			
			/* Set listeners */
			controller = new BrokerActivityController(this);
			
			rootView.findViewById(R.id.button_searchBroker).setOnClickListener(controller);
			rootView.findViewById(R.id.button_clear_searchBroker).setOnClickListener(controller);
			
			orderBookView.findViewById(R.id.button_close).setOnClickListener(controller);
			orderBookView.setOnClickListener(controller);
			
			((ListView) contentContainer.findViewById(R.id.listView_quote)).setOnItemClickListener(controller);
			rootView.findViewById(R.id.imageView_tabSetting).setOnClickListener(controller);
			
			quoteRows.get(0).setOnTitleClickListener(controller);
			coverView.setOnClickListener(controller);
			
			
			
			// Starts at 1 because row 0 was wired just above.
			for (int i = 1; i < quoteRows.size(); i++)
				quoteRows.get(i).setOnTitleClickListener(controller);
			
			// The sharia tab exists only with hasSyariahAccount. Without it shariaActiveView stays null,
			// isShariaActive returns false and setShariaVisible does nothing.
			if (StockData.hasSyariahAccount) {
				shariaActiveView = rootView.findViewById(R.id.imageView_tabActiveSharia);
				rootView.findViewById(R.id.view_tabSharia).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.imageView_tabSharia).setOnClickListener(controller);
			}
			
			/* Initialize adapter */
			List<String> inits = controller.loadBrokerActivities();
			quoteAdapter = new SortableStockAdapter(getActivity(), 0, StockData.shownActivities, inits, true);
			((ListView) contentContainer.findViewById(R.id.listView_quote)).setAdapter(quoteAdapter);
			settingAdapter = new SelectionAdapter((MainActivity) getActivity(), inits, ViewType.SUMMARY, FormatUtil.isLandscape() ? 7 : 4, (TextView) rootView.findViewById(R.id.textView_counter));
			((ListView) rootView.findViewById(R.id.listView_setting)).setAdapter(settingAdapter);
			
			/* Update broker activities */
			quoteRows.get(0).setSortOrder(true);
			// Row i+1 takes title i. The saved list must not hold more entries than there are
			// activity rows.
			for (int i = 0; i < inits.size(); i++) {
				quoteRows.get(i + 1).setTitle(inits.get(i));
			}
			
			// Row i is shown only when i is at most the number of entries. For example, with 3
			// entries in portrait, rows 1 to 3 are shown and rows 4 to 5 are hidden.
			for (int i = 1; i < quoteRows.size(); i++) {
				if (i < inits.size() + 1) {
					quoteRows.get(i).setContainerVisible(true);
				} else {
					quoteRows.get(i).setContainerVisible(false);
				}
			}
		}
		
		return rootView;
	}
	
	/**
	 * Runs when the settings panel closes. It repeats the title and visibility steps from
	 * onCreateView for the new selection, then moves the sort icon to match.
	 */
	private void updateQuoteRows() {
		/* Get list of active filters and update column title */
		List<String> filters = settingAdapter.getSelected();
		for (int i = 0; i < filters.size(); i++) {
			quoteRows.get(i + 1).setTitle(filters.get(i));
		}
		
		for (int i = 1; i < quoteRows.size(); i++) {
			if (i < filters.size() + 1) {
				quoteRows.get(i).setContainerVisible(true);
			} else {
				quoteRows.get(i).setContainerVisible(false);
			}
		}
		
		// Stays true unless some row title equals the adapter's current sort field. Only shown
		// rows are compared.
		boolean sortReset = true;
		// The adapter gets the new filters before the header titles are compared with its sort
		// field.
		quoteAdapter.setSelectedFilters(filters);
		for (SortableHeader row : quoteRows) {
			row.hideSortIcon();
			// indexOf gives the row's position, so the bound covers row 0 and the shown activity
			// rows. Hidden rows that still hold an old title are skipped.
			if (quoteRows.indexOf(row) <= filters.size() && row.getTitle().equals(quoteAdapter.getSortField())) {
				row.setSortOrder(quoteAdapter.isDefaultOrder());
				sortReset = false;
			}
		}
		
		/* On toggle which caused sorting column to no longer existing in list, order is reverted to code */
		if (sortReset && !quoteAdapter.getSortField().equals("Code")) {
			setQuoteRowCode(-1);
		}
	}
	
	/**
	 * Fills the order-book header and the eight statistic labels from a single position.
	 */
	public void updateBooks(Position2 pos) {
		if (!StockData.shariaCodes.contains(pos.getSecurityCode()) && StockData.hasSyariahAccount) {
			// Codes missing from shariaCodes are struck through only when hasSyariahAccount is set.
			// This branch replaces all paint flags, while the else branch clears just the strike
			// flag and keeps the rest.
			stockCodeView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			stockNameView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		} else {
			stockCodeView.setPaintFlags(stockCodeView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			stockNameView.setPaintFlags(stockNameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		// Text is set after the paint flags, so the strike state always matches the code shown.
		stockCodeView.setText(pos.getSecurityCode());
		stockNameView.setText(pos.getSecurityName());
		
		prevStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pos.getPrevPrice()));
		// Change is last price minus previous close. For example, 105 and 100 give +5 in green. When
		// the last price is 0, every field shows the previous close and the change is forced to 0, so it
		// shows yellow and "+0".
		double diff = pos.getLastPrice() - pos.getPrevPrice();
		if (pos.getLastPrice() == 0.0) {
			openStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pos.getPrevPrice()));
			highStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pos.getPrevPrice()));
			lowStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pos.getPrevPrice()));
			lastValueView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pos.getPrevPrice()));
			diff = 0.0;
		} else {
			openStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pos.getOpenPrice()));
			highStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pos.getHighPrice()));
			lowStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pos.getLowPrice()));
			lastValueView.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, pos.getLastPrice()));
		}
		
		if (diff > 0.0) {
			changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
			changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
			lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
		} else if (diff < 0.0) {
			changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
			changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
			lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
		} else {
			changeStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
			changePercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
			lastValueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
		}
		
		// High, open and low are each colored against the previous close. Zero or equal is yellow, above
		// is green, below is red.
		if (pos.getHighPrice() == 0.0 || pos.getHighPrice() == pos.getPrevPrice()) 
			highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
		else if (pos.getHighPrice() > pos.getPrevPrice()) highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
		else highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
		
		if (pos.getOpenPrice() == 0.0 || pos.getOpenPrice() == pos.getPrevPrice()) 
			openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
		else if (pos.getOpenPrice() > pos.getPrevPrice()) openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
		else openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
		
		if (pos.getLowPrice() == 0.0 || pos.getLowPrice() == pos.getPrevPrice()) 
			lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
		else if (pos.getLowPrice() > pos.getPrevPrice()) lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
		else lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
		
		// A plus sign is only added when the change is zero or more. A negative change keeps
		// whatever sign the formatter writes.
		String plus = "";
		if (diff >= 0.0) plus = "+";
		changeStatus.setValue(plus + FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, diff));
		// The percent is the change over the previous close, with the percent sign removed. For
		// example, a change of 5 on a previous close of 100 shows "+" followed by the formatted
		// 5%.
		changePercentStatus.setValue(plus + FormatUtil.formatPercent(diff, pos.getPrevPrice()).replace("%", ""));
		// Volume and value use the shortened suffix mode, while the prices above use
		// NO_NUMBER_BEHIND.
		volumeStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, pos.getVolume()));
		valueStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, pos.getValue()));
	}
	
	/**
	 * An index of -1 means the code column, row 0. Any other index picks the selected activity at
	 * that index and marks row index+1. For example, index 2 sorts by the third selected name and
	 * marks row 3 with the direction that sortBy returns.
	 */
	public void setQuoteRowCode(int index) {
		for (SortableHeader row : quoteRows) row.hideSortIcon();
		String field = "Code";
		if (index > -1) 
			field = settingAdapter.getSelected().get(index);
		quoteRows.get(index + 1).setSortOrder(quoteAdapter.sortBy(field));
	}
	
	/**
	 * Widths are measured the first time they are needed. Because it checks the current width,
	 * showing an open panel or hiding a closed one does nothing.
	 */
	public void toggleOrderBook(boolean show) {
		computeWidths();
		if (show && orderBookView.getWidth() == 0) {
			MenuHelper.animateWidth(0, slideWidth, orderBookView).start();
		} else if (!show && orderBookView.getWidth() != 0) {
			ValueAnimator valueAnimator = MenuHelper.animateWidth(slideWidth, 0, orderBookView);
			valueAnimator.addListener(new AnimatorListenerAdapter() {
				// The broker is cleared and the order book refreshed only after the collapse
				// finishes, so the panel does not change while it closes.
				public void onAnimationEnd(Animator animation) {
					controller.clearBroker();
					notifyOrderBookChanged();
				}
			});
			valueAnimator.start();
		}
	}
	
	/**
	 * When focus is dropped, the keyboard is hidden before clearFocus. That fires the focus
	 * listener, which collapses the search panel.
	 */
	public void setSearchFocused(boolean flag) {
		if (flag) searchEditText.requestFocus();
		else {
			((MainActivity) getActivity()).setKeyboardVisible(null, false);
			searchEditText.clearFocus();
		}
	}
	
	/**
	 * No null check here, so setBookAdapters must have run before this.
	 */
	public void updateBookAdapters(Position2 current) {
		orderBookAdapter.setMarket(current);
		tradeBookAdapter.setFilter(current);
	}
	
	/**
	 * Each call builds new adapters over the given lists and attaches them, replacing any earlier
	 * pair.
	 */
	public void setBookAdapters(List<Trade> bid, List<Trade> offer, List<PriceRecord> transactions) {
		orderBookAdapter = new OrderBookAdapter(getActivity(), bid, offer, null, null);
		tradeBookAdapter = new TradeBookAdapter(getActivity(), transactions, null, null, null);
		
		((ListView) orderBookView.findViewById(R.id.listView_orderBook)).setAdapter(orderBookAdapter);
		((ListView) orderBookView.findViewById(R.id.listView_tradeBook)).setAdapter(tradeBookAdapter);
	}
	
	/**
	 * The title shows the company code, while selectedBroker stores the label. The refresh path
	 * follows the sharia state, as in setShariaVisible.
	 */
	public void selectStock(TradeSummary data) {
		quoteTitleView.setText(data.getCode());
		StockData.selectedBroker = data.getLabel();
		if (!isShariaActive()) FormatUtil.refreshSelectedByMode(true);
		else FormatUtil.refreshSelectedStocks();
		quoteAdapter.reapplySort();
		quoteAdapter.notifyDataSetChanged();
	}
	
	/** Computes the widths used for the sliding animations */
	private void computeWidths() {
		if (containerWidth == 0) {
			containerWidth = rootView.getWidth();
			if (FormatUtil.isLandscape()) {
				slideWidth = containerWidth * 2 / 5;
			} else {
				slideWidth = containerWidth * 2 / 3;
			}
		}
	}
}
