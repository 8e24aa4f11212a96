/*
 * Drives a combined portfolio screen that shows every trading account side by side. It has fixed
 * pools of ten account tabs, header blocks and balance rows, plus a total row, two stock lists
 * that scroll together, a column setting panel that slides in, a PIN panel and an order book panel
 * with a stock quote. onCreateView builds the views once and hands every click, scroll and touch
 * to a PortfolioPresenter, which calls back into the public methods here. Pool position i always
 * belongs to StockData.accounts index i. Rows keep their last balance so the total can be summed
 * from them. setAccounts and setOrderAndTradeData create the adapters that the notify and update
 * methods later use.
 */
package app.stock.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CombinedPortfolioAdapter;
import app.adapter.OrderBookAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.TradeBookAdapter;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FeedConfig.ViewType;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Account;
import app.model.Group;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Trade;
import app.model.portfolio.PriceSummary;
import app.portfolio.PortfolioPresenter;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.ObservableHScrollView;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

public class CombinedPortfolioFragment extends Fragment {
	/**
	 * Wraps one per-account header block: a title and ten field labels, where field index 0 maps
	 * to textView_field1 and index 9 to textView_field10.
	 */
	private class AccountHeaderHolder {
		View root;
		TextView titleText;
		List<TextView> fieldTexts;
		AccountHeaderHolder(View root){
			this.root = root;
			titleText = (TextView)root.findViewById(R.id.textView_title);
			fieldTexts = new ArrayList<TextView>();
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field1));
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field2));
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field3));
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field4));
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field5));
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field6));
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field7));
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field8));
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field9));
			fieldTexts.add((TextView)root.findViewById(R.id.textView_field10));
		}
		void setVisible(boolean visible) {
			root.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		void setTitle(String title) {
			titleText.setText(title);
		}
		private void hideFields() {
			for (TextView t : fieldTexts) {
				t.setVisibility(View.GONE);
			}
		}
		/**
		 * The field index must be 0 to 9, because any other index makes List.get throw
		 * IndexOutOfBoundsException.
		 */
		void setFieldText(String text, int field) {
			fieldTexts.get(field).setText(text);
		}
		/**
		 * A count outside 1..10 returns before anything is hidden, so showFields(0) leaves the
		 * current fields as they are. For count 3, all ten labels are hidden, then field1 to
		 * field3 are shown again.
		 */
		void showFields(int count) {
			if (count > fieldTexts.size() || count <= 0) return;
			hideFields();
			for(int i = 0; i < count; i++) {
				fieldTexts.get(i).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * One balance row. It keeps the last PriceSummary it showed in balance so updateTotalBalance
	 * can sum the rows without going back to the presenter.
	 */
	private class BalanceRowHolder {
		View root;
		TextView accountIdText;
		TextView tradingLimitText;
		TextView stockValueText;
		TextView nettTodayText;
		TextView prevBalanceText;
		TextView endBalanceText;
		TextView equityText;
		TextView issuedPointText;
		TextView ratioText;
		PriceSummary balance;
		
		BalanceRowHolder(View root) {
			this.root = root;
			accountIdText = ((TextView)root.findViewById(R.id.textView_accountId));
			tradingLimitText = ((TextView)root.findViewById(R.id.textView_tradingLimit));
			stockValueText = ((TextView)root.findViewById(R.id.textView_stockValue));
			nettTodayText = ((TextView)root.findViewById(R.id.textView_nettToday));
			prevBalanceText= ((TextView)root.findViewById(R.id.textView_prevBalance));
			endBalanceText= ((TextView)root.findViewById(R.id.textView_endBalance));
			equityText= ((TextView)root.findViewById(R.id.textView_equity));
			issuedPointText= ((TextView)root.findViewById(R.id.textView_issuedPoin));
			ratioText= ((TextView)root.findViewById(R.id.textView_ratio));
		}
		void setVisible(boolean visible) {
			root.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * The account number becomes the row's text, and updateAccountBalance later finds the row
		 * by comparing against that text through getAccountId. The index is also kept as the tag.
		 */
		void setAccount(int accIndex) {
			Account account = StockData.accounts.get(accIndex);
			accountIdText.setText(account.getAccountNumber());
			accountIdText.setTag(Integer.valueOf(accIndex));
		}
		/**
		 * A null summary shows zeros and the neutral colour from getChangeColor(0). It also stores
		 * null, so this row stops counting toward the total. Stock value, equity and issued point
		 * labels never get a colour here and keep whatever colour they had.
		 */
		void setBalance(PriceSummary s) {
			balance = s;
			if (balance == null) {
				tradingLimitText.setTextColor(getChangeColor(0));
				nettTodayText.setTextColor(getChangeColor(0));
				prevBalanceText.setTextColor(getChangeColor(0));
				endBalanceText.setTextColor(getChangeColor(0));
				ratioText.setTextColor(getChangeColor(0));
				tradingLimitText.setText(FormatUtil.formatValue( NumberSuffixMode.NO_NUMBER_BEHIND,0));
				stockValueText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,0));
				nettTodayText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,0));
				prevBalanceText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,0));
				endBalanceText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,0));
				equityText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,0));
				issuedPointText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,0));
				ratioText.setText(FormatUtil.formatPercent(0, 100));
			} else {
				tradingLimitText.setTextColor(getChangeColor(s.getSumOpen()));
				nettTodayText.setTextColor(getChangeColor(balance.getSumVolume()));
				prevBalanceText.setTextColor(getChangeColor(balance.getSumLow()));
				endBalanceText.setTextColor(getChangeColor(balance.getSumClose()));
				ratioText.setTextColor(getChangeColor(balance.getSumHigh()));			
				// The mapping is: trading limit from getSumOpen, nett today from getSumVolume,
				// previous balance from getSumLow, end balance from getSumClose, and the ratio
				// from getSumHigh taken as a percent of 100.
				tradingLimitText.setText(FormatUtil.formatValue( NumberSuffixMode.NO_NUMBER_BEHIND,balance.getSumOpen()));
				stockValueText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,balance.getSumTurnover()));
				nettTodayText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,balance.getSumVolume()));
				prevBalanceText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,balance.getSumLow()));
				endBalanceText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,balance.getSumClose()));
				// Equity is derived, not read: for example, turnover 1,000 plus close 250 shows
				// 1,250.
				equityText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,balance.getSumTurnover()+balance.getSumClose()));
				issuedPointText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND,balance.getSumQty()));
				ratioText.setText(FormatUtil.formatPercent(balance.getSumHigh(),100));
			}
		}
		String getAccountId() {
			return accountIdText.getText().toString();
		}
	}
	
	/**
	 * One account tab. Its icon marks accounts that have a PIN session (see updateAccountTabs),
	 * and its tag carries the account index for the click handler.
	 */
	private class TabHolder{
		View root;
		View tabIcon;
		TextView tabText;
		TabHolder(View root) {
			this.root = root;
			tabIcon = root.findViewById(R.id.imageView_tab);
			tabText = ((TextView)root.findViewById(R.id.textView_tab));
		}
		void setIconVisible(boolean visible) {
			tabIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		void setVisible(boolean visible) {
			root.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		void setTab(int accIndex) {
			Account account = StockData.accounts.get(accIndex);
			tabText.setText(account.getAccountNumber());
			tabText.setTag(Integer.valueOf(accIndex));
		}
		/**
		 * Tab clicks go to the presenter. It can tell the tabs apart by the Integer tag set in
		 * setTab.
		 */
		void bindClick() {
			tabText.setOnClickListener(presenter);
		}
	}
	
	/**
	 * Status labels in the order book panel. onCreateView names them once, and showStockQuote
	 * fills their values and colours.
	 */
	private StatusLabelHolder prevStatus;
	private StatusLabelHolder openStatus;
	private StatusLabelHolder lowStatus;
	private StatusLabelHolder highStatus;

	private StatusLabelHolder valStatus;
	private StatusLabelHolder volStatus;
	private StatusLabelHolder chgPercentStatus;
	private StatusLabelHolder chgStatus;
	
	private TextView tradingAccountText;
	private EditText pinEdit;
	private View pinView;
	/**
	 * Target height in pixels, 120dp converted in onCreateView, for the PIN panel's open
	 * animation.
	 */
	private int pinHeight;
	
	private View orderBookView;
	
	private TextView stockCodeText;
	private TextView stockNameText;
	private TextView lastValueText;
	
	private View settingView;
	/**
	 * Width in pixels, 250dp, that the setting panel opens to and that the main content slides
	 * left by.
	 */
	private int settingWidth;
	private View coverView;
	private View mainContentView;
	private View rootView;
	private View headerLast;
	private View headerChange;
	private View headerChangePercent;
	private BalanceRowHolder totalBalance;
	/**
	 * The three pools hold ten holders each, filled in onCreateView. Loops over StockData.accounts
	 * index into them directly, so more than ten accounts would make get(i) throw.
	 */
	private List<BalanceRowHolder> accountBalances = new ArrayList<BalanceRowHolder>();
	private List<TabHolder> accountTabs = new ArrayList<TabHolder>();
	private List<AccountHeaderHolder> accountHeaders  = new ArrayList<AccountHeaderHolder>();
	
	private ObservableHScrollView portfolioScroll;
	private ObservableHScrollView stockScroll;
	
	private ListView stockList;
	private ListView balanceList;
	private CombinedPortfolioAdapter stockAdapter;
	private CombinedPortfolioAdapter stockBalanceAdapter;
	private SelectionAdapter settingAdapter;
	private OrderBookAdapter orderBookAdapter;
	private TradeBookAdapter  tradeBookAdapter;
	private PortfolioPresenter presenter;
	/**
	 * Zero means the root width has not been read yet; calculateWidths fills it on first use.
	 */
	private int screenWidth = 0;
	
	/**
	 * Stays -1 until calculateWidths runs; setOrderBookVisible always calls that first.
	 */
	private int orderBookWidth = -1;
	/**
	 * Count of per-account columns picked in setVisibleColumns. While it is 0, updateAccountTabs
	 * hides every account header.
	 */
	private int visibleColumnCount = 0;
	
	/**
	 * Runs its body only while screenWidth is 0. For a 1080px portrait root the order book gets
	 * 720px; for a 1920px landscape root it gets 768px. If the root has not been laid out yet, the
	 * width reads as 0, orderBookWidth becomes 0, and the next call tries again.
	 */
	private void calculateWidths() {
		if (screenWidth == 0) {
			screenWidth = rootView.getWidth();
			if (!FormatUtil.isLandscape()) {
				orderBookWidth = screenWidth * 2 / 3;
			} else {
				orderBookWidth = screenWidth * 2 / 5;
			}
		}
	}
	/**
	 * The presenter is only created in onCreateView, so it is null when the view was never built.
	 */
	@Override
	public void onDestroy() {
		if (presenter != null) {
			presenter.unregister();
		}
		super.onDestroy();
	}
	/**
	 * Sums the stored balances of all ten rows into a new PriceSummary. Rows cleared with
	 * setBalance(null) are skipped, so they add nothing. The caller must invoke this after
	 * updateAccountBalance, because that method never refreshes the total itself.
	 */
	public void updateTotalBalance() {
		PriceSummary totalSummary = new PriceSummary();
		for (int i = 0; i < accountBalances.size(); i++) {
			PriceSummary b = accountBalances.get(i).balance;
			if (b != null) {
				totalSummary.addSummary(b);				
			}
		}
		totalBalance.setBalance(totalSummary);
	}
	/**
	 * An account counts as logged in when its number is a key in pinSessionsByAccount. Its tab
	 * icon follows that flag. Its header shows only when the account is logged in and at least one
	 * per-account column is selected.
	 */
	public void updateAccountTabs() {
		for(int i = 0; i < StockData.accounts.size(); i++) {
			Account account = StockData.accounts.get(i);
			boolean existsInReq = StockData.pinSessionsByAccount.containsKey(account.getAccountNumber());
			accountTabs.get(i).setIconVisible(existsInReq);
			if (visibleColumnCount > 0) {
				accountHeaders.get(i).setVisible(existsInReq);
			} else {
				accountHeaders.get(i).setVisible(false);
			}
		}
	}
	public ListView getBalanceList() {
		return balanceList;
	}
	public ObservableHScrollView getPortfolioScroll() {
		return portfolioScroll;
	}
	public ObservableHScrollView getStockScroll() {
		return stockScroll;
	}
	/**
	 * Each branch runs only on a real state change, so a repeated call with the same value does
	 * nothing. On open, the view is made VISIBLE before its height animates from 0 so the growth
	 * is seen, and focus moves to the PIN field once it is full height.
	 */
	public void setPinVisible(boolean visible) {
		if (visible && pinView.getVisibility() == View.GONE) {
			pinView.setVisibility(View.VISIBLE);
			ValueAnimator anim = MenuHelper.animateHeight(0, pinHeight, pinView);
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					pinEdit.requestFocus();
				}
			});
			anim.start();
		} else if (!visible && pinView.getVisibility() == View.VISIBLE) {
			// The typed PIN is wiped at the start of closing. The view only goes GONE after it has
			// shrunk to 0, which keeps the collapse visible.
			pinEdit.setText("");
			ValueAnimator anim = MenuHelper.animateHeight(pinView.getHeight(), 0, pinView);
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					pinView.setVisibility(View.GONE);
					pinEdit.clearFocus();
				}
			});
			anim.start();
		}
	}
	public String getPin() {
		return pinEdit.getText().toString();
	}
	/**
	 * A measured width of 0 counts as hidden. Widths are computed first so the open animation has
	 * a target.
	 */
	public void setOrderBookVisible(boolean visible) {
		calculateWidths();
		if (visible && orderBookView.getWidth() == 0) {
			MenuHelper.animateWidth(0, orderBookWidth, orderBookView).start();
		} else if (!visible && orderBookView.getWidth() != 0) {
			// Once the panel has collapsed, the presenter is reset and both book lists refresh, so
			// the closed panel no longer holds the last stock's data.
			ValueAnimator anim =  MenuHelper.animateWidth(orderBookWidth, 0, orderBookView);
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					presenter.reset();
					notifyOrderBook();
					notifyTradeBook();
				}
			});
			anim.start();
		}
	}
	public ListView getStockList() {
		return stockList;
	}
	/**
	 * Does nothing while there are no accounts. Opening gives the panel its width and slides the
	 * main content and the click-catching cover left by the same amount. Closing slides them back.
	 */
	public void setSettingVisible(boolean visible) {
		if (StockData.accounts.size() > 0) {
			if (visible && settingView.getWidth() == 0) {
				ViewGroup.LayoutParams params = settingView.getLayoutParams();
				params.width = settingWidth;
				settingView.setLayoutParams(params);
				// The listener added when closing stays on the view's animator. Clearing it here
				// keeps the column save from running again at the end of the opening slide.
				mainContentView.animate().setListener(null).translationX(-settingWidth).start();
				coverView.animate().translationX(-settingWidth).start();
				coverView.setVisibility(View.VISIBLE);
			} else if (!visible && settingView.getWidth() > 0) {
				mainContentView.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(
							Animator animation) {
						// After the slide back, the panel collapses to 0 width. The checked
						// columns are then read, applied to the balance list, saved through the
						// presenter and pushed to the headers, in that order, and the list
						// redraws.
						ViewGroup.LayoutParams params = settingView.getLayoutParams();
						params.width = 0;
						settingView.setLayoutParams(params);
						settingAdapter.collectChecked();
						List <String> s = settingAdapter.getSelected();
						stockBalanceAdapter.setVisibleColumns(s);
						presenter.saveColumns(s);
						setVisibleColumns(s);
						stockBalanceAdapter.notifyDataSetChanged();
					}
				}).start();
				coverView.animate().translationX(0).start();
				coverView.setVisibility(View.GONE);
			}
		}
	}
	public String getTradingAccount() {
		return tradingAccountText.getText().toString();
	}
	/**
	 * Only the first StockData.accounts.size() rows are reset.
	 */
	public void clearAccountBalances() {
		for (int i = 0; i < StockData.accounts.size(); i++) {
			accountBalances.get(i).setVisible(false);
			// Passing null also drops the stored summary, so a later updateTotalBalance ignores
			// this row.
			accountBalances.get(i).setBalance(null);
		}
	}
	/**
	 * The adapter exists only after setOrderAndTradeData, so calls before that are ignored.
	 */
	public void notifyOrderBook() {
		if (orderBookAdapter != null) {
			orderBookAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Both account adapters come from setAccounts; until then nothing is refreshed.
	 */
	public void notifyAccountAdapters() {
		if (stockBalanceAdapter != null && stockAdapter != null) {
			stockBalanceAdapter.notifyDataSetChanged();
			stockAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Like notifyOrderBook, this is ignored before setOrderAndTradeData has created the adapter.
	 */
	public void notifyTradeBook() {
		if (tradeBookAdapter != null) {
			tradeBookAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Builds the view tree only on the first call and returns the cached rootView afterwards. The
	 * holder pools are filled and the presenter is created just once per fragment instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (rootView == null){
			rootView = inflater.inflate(R.layout.fragment_combined_portfolio, container, false);
			coverView = rootView.findViewById(R.id.view_cover);
			settingView = rootView.findViewById(R.id.linearLayout_setting);
			mainContentView = rootView.findViewById(R.id.linearLayout_mainContent);
			orderBookView = rootView.findViewById(R.id.linearLayout_orderBook);
			pinView = rootView.findViewById(R.id.view_pin);
			headerLast = rootView.findViewById(R.id.textView_headerLast);
			headerChange = rootView.findViewById(R.id.textView_headerChange);
			headerChangePercent = rootView.findViewById(R.id.textView_headerChangePercent);
			
			// The PIN panel height and setting panel width are converted from dp once and reused
			// by every animation.
			pinHeight = (int) FormatUtil.dpToPx(getActivity(), 120);
			settingWidth = (int) FormatUtil.dpToPx(getActivity(), 250);
			
			tradingAccountText = (TextView) rootView.findViewById(R.id.textView_tradingAccount);
			pinEdit = (EditText) rootView.findViewById(R.id.editText_pin);

			stockCodeText = (TextView)orderBookView.findViewById(R.id.textView_stockCode);
			stockNameText = (TextView)orderBookView.findViewById(R.id.textView_stockName);
			lastValueText = (TextView)orderBookView.findViewById(R.id.textView_lastValue);
			
		    prevStatus = new StatusLabelHolder(orderBookView.findViewById(R.id.status_1));
		    prevStatus.setName("Prev: ");
		    openStatus = new StatusLabelHolder(orderBookView.findViewById(R.id.status_2));
		    openStatus.setName("Open: ");
		    highStatus = new StatusLabelHolder(orderBookView.findViewById(R.id.status_3));
		    highStatus.setName("High: ");
		    lowStatus = new StatusLabelHolder(orderBookView.findViewById(R.id.status_4));
		    lowStatus.setName("Low: ");
		    chgStatus = new StatusLabelHolder(orderBookView.findViewById(R.id.status_5));
		    chgStatus.setName("Chg: ");
		    chgPercentStatus= new StatusLabelHolder(orderBookView.findViewById(R.id.status_6));
		    chgPercentStatus.setName("Ch(%): ");
		    volStatus= new StatusLabelHolder(orderBookView.findViewById(R.id.status_7));
		    volStatus.setName("Vol: ");
		    valStatus= new StatusLabelHolder(orderBookView.findViewById(R.id.status_8));
		    valStatus.setName("Val: ");
		    
			View headerRoot = rootView.findViewById(R.id.header_account_all);
			
			// The total header always shows the same three fixed fields, unlike the account
			// headers, whose fields follow setVisibleColumns.
			AccountHeaderHolder total = new AccountHeaderHolder(headerRoot.findViewById(R.id.header_accountTotal)); 
			
			total.setTitle("Total");
			total.setFieldText("Stock Value",0); total.setFieldText("Vol(Shares)", 1); total.setFieldText("Vol(Lot)", 2);
			
			total.setVisible(true);
			total.showFields(3);
			
			// Ten headers, ten tabs and ten balance rows are added in order, so list position i
			// matches view id suffix i+1.
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account1)));
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account2)));
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account3)));
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account4)));
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account5)));
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account6)));
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account7)));
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account8)));
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account9)));
			accountHeaders.add(new AccountHeaderHolder(headerRoot.findViewById(R.id.header_account10)));
			
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab1)));
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab2)));
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab3)));
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab4)));
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab5)));
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab6)));
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab7)));
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab8)));
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab9)));
			accountTabs.add(new TabHolder(rootView.findViewById(R.id.view_tab10)));
			
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance1)));
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance2)));
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance3)));
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance4)));
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance5)));
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance6)));
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance7)));
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance8)));
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance9)));
			accountBalances.add(new BalanceRowHolder(rootView.findViewById(R.id.view_accBalance10)));
			
			// The total row gets its label directly and never passes through setAccount. It sits
			// outside accountBalances, so updateAccountBalance can never match it.
			totalBalance = new BalanceRowHolder(rootView.findViewById(R.id.view_accBalanceTotal));
			totalBalance.accountIdText.setText("Total");
			totalBalance.setVisible(true);
			
			portfolioScroll = (ObservableHScrollView) rootView.findViewById(R.id.hScrollView_portfolio);
			stockScroll = (ObservableHScrollView) rootView.findViewById(R.id.hScrollView_stock);
			
			stockList = (ListView) rootView.findViewById(R.id.listView_stock);
			balanceList = (ListView) rootView.findViewById(R.id.listView_stockBalance);
			// The presenter is created after every view is bound and before any listener is
			// attached, because it is the listener for all of them.
			presenter = new PortfolioPresenter(this);
			rootView.findViewById(R.id.button_pinOk).setOnClickListener(presenter);
			rootView.findViewById(R.id.button_pinCancel).setOnClickListener(presenter);
			rootView.findViewById(R.id.imageView_tabSetting).setOnClickListener(presenter);
			rootView.findViewById(R.id.button_close).setOnClickListener(presenter);
			coverView.setOnClickListener(presenter);
			// setAccount must run before updateAccountBalance, since rows are matched by the
			// account number text it writes. Logged-in accounts get their row shown with zeros
			// until real figures arrive.
			for(int i = 0; i < StockData.accounts.size(); i++) {
				Account account = StockData.accounts.get(i);
				accountTabs.get(i).setTab(i);
				accountTabs.get(i).setVisible(true);
				accountTabs.get(i).bindClick();
				accountBalances.get(i).setAccount(i);
				if (StockData.pinSessionsByAccount.containsKey(account.getAccountNumber())) {
					updateAccountBalance(account.getAccountNumber(), null);
				}

				// Header titles read as "number - name", for example "A1 - Main".
				accountHeaders.get(i).setTitle(account.getAccountNumber() +" - "+account.getName());
			}
			
			// At this point visibleColumnCount is still 0, so all account headers start hidden
			// until setAccounts calls setVisibleColumns.
			updateAccountTabs();
			portfolioScroll.setScrollViewListener(presenter);
			stockScroll.setScrollViewListener(presenter);
			
			// The presenter gets the scroll and touch events of both lists and the portfolio
			// scroll view. It can then keep the lists aligned through syncTouch.
			balanceList.setOnScrollListener(presenter);
			balanceList.setOnTouchListener(presenter);
			balanceList.setOnItemClickListener(presenter);
			
			stockList.setOnTouchListener(presenter);
			
			portfolioScroll.setOnTouchListener(presenter);
		} 
		return rootView;
	}
	
	public void setTradingAccount(String iD) {
		tradingAccountText.setText(iD);
	}
	
	public void showStockQuote(Position2 quote) {
		if (quote != null) {
			// Struck through when the code is not in shariaCodes while hasSyariahAccount is set. This
			// branch replaces all paint flags, while the other clears only the strike bit.
			if (!StockData.shariaCodes.contains(quote.getSecurityCode()) 
					&& StockData.hasSyariahAccount) {
				stockCodeText.setPaintFlags(Paint.ANTI_ALIAS_FLAG|Paint.STRIKE_THRU_TEXT_FLAG);
				stockNameText.setPaintFlags(Paint.ANTI_ALIAS_FLAG|Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				stockCodeText.setPaintFlags(stockCodeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				stockNameText.setPaintFlags(stockNameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			stockCodeText.setText(quote.getSecurityCode());
			stockNameText.setText(quote.getSecurityName());
			
			prevStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));
			
			// For last price 1050 and previous close 1000, chg is +50 and the percent is
			// formatPercent(50, 1000).
			double chg = quote.getLastPrice() - quote.getPrevPrice();
			
			// With a last price of 0, every price field falls back to getPrevPrice and chg is
			// forced to 0, so the change shows "+0" in the neutral colour.
			if (quote.getLastPrice() == 0) {
				openStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));
				highStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));
				lowStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));
				lastValueText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getPrevPrice()));
				chg=0;
			} else {
				openStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getOpenPrice()));
				highStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getHighPrice()));
				lowStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getLowPrice()));
				lastValueText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, quote.getLastPrice()));
			}

			// The change sign decides one colour shared by the change, change percent and last
			// price: green above 0, red below, yellow at 0.
			if (chg > 0) {
				chgStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
				chgPercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
				lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
			} else if (chg < 0) {
				chgStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
				chgPercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
				lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
			} else {
				chgStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
				chgPercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
				lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
			}
			
			// Each of these three values is coloured against getPrevPrice, and a value of 0
			// counts as neutral.
			if (quote.getHighPrice() == 0 || quote.getHighPrice() == quote.getPrevPrice()) {
				highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
			} else if (quote.getHighPrice() > quote.getPrevPrice()) {
				highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
			} else {
				highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
			}
			
			if (quote.getOpenPrice() == 0 || quote.getOpenPrice() == quote.getPrevPrice()) {
				openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
			} else if (quote.getOpenPrice() > quote.getPrevPrice()) {
				openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
			} else {
				openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
			}

			if (quote.getLowPrice() == 0 || quote.getLowPrice() == quote.getPrevPrice()) {
				lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_view_yellow));
			} else if (quote.getLowPrice() > quote.getPrevPrice()) {
				lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.kim_ihsg_green));
			} else {
				lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.ihsg_red_font));
			}
			
			// A plus is added for zero and positive changes only. The percent text has its "%"
			// removed, because the label name already carries it.
			String sign = chg >= 0 ? "+" : "";
			chgStatus.setValue(sign 
					+ FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, chg));
			chgPercentStatus.setValue(sign 
					+ FormatUtil.formatPercent(chg, quote.getPrevPrice()).replace("%",""));
			// Value and volume use the shortened number mode, unlike the price fields.
			valStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, quote.getValue()));
			volStatus.setValue(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, quote.getVolume()));
			
		} else {
			// With no quote, every value shows placeholder text in white. The strike-through flags
			// on code and name are left as the last quote set them.
			stockCodeText.setText(R.string.space);
			stockNameText.setText(R.string.space);
			lastValueText.setText(R.string.ihsg_value);
			prevStatus.setValueResource(R.string.ihsg_value);
			openStatus.setValueResource(R.string.ihsg_value);
			highStatus.setValueResource(R.string.ihsg_value);
			lowStatus.setValueResource(R.string.ihsg_value);
			volStatus.setValueResource(R.string.ihsg_value);
			valStatus.setValueResource(R.string.ihsg_value);
			chgPercentStatus.setValueResource(R.string.ihsg_value);
			chgStatus.setValueResource(R.string.ihsg_value);
			chgStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.white));
			chgPercentStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.white));
			lastValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			highStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.white));
			openStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.white));
			lowStatus.setValueColor(ContextCompat.getColor(getActivity(), R.color.white));
		}
	}
	/**
	 * A touch on either stock list is replayed on the other, so both scroll as one. Events from
	 * any other view are ignored.
	 */
	public void syncTouch(View view, MotionEvent motionEvent) {
		if (view == stockList) {
			balanceList.dispatchTouchEvent(motionEvent);
		} else if (view==balanceList){
			stockList.dispatchTouchEvent(motionEvent);
		}	
	}
	/**
	 * Picks a colour by sign only: red below 0, yellow at exactly 0, green above. It uses
	 * getContext, so the fragment must be attached.
	 */
	public int getChangeColor(double d) {
		if (d < 0) {
			return ContextCompat.getColor(getContext(), R.color.ihsg_red_font);
		} else if (d == 0) {
			return ContextCompat.getColor(getContext(), R.color.kim_view_yellow);
		} else {
			return ContextCompat.getColor(getContext(), R.color.kim_ihsg_green);
		}
	}
	/**
	 * Updates only the first row whose text equals accID and does nothing when no row matches. The
	 * total row is not recalculated here.
	 */
	public void updateAccountBalance(String accID, PriceSummary sum) {
		for (int i = 0; i < accountBalances.size();i++) {
			BalanceRowHolder h = accountBalances.get(i);
			if (h.getAccountId().equals(accID)) {
				h.setVisible(true);
				h.setBalance(sum);
				break;
			}
		}
	}

	/**
	 * Names in s are read in order. Each of the seven per-account column names takes the next
	 * field slot in every account header, while "Last", "Change" and "Change(%)" only toggle the
	 * shared headers. For s = [Last, G/L, Stock Value], G/L goes to field 0 and Stock Value to
	 * field 1, giving a count of 2, and headerLast is shown.
	 */
	public void setVisibleColumns(List<String> s) {
		headerLast.setVisibility(View.GONE);
		headerChange.setVisibility(View.GONE);
		headerChangePercent.setVisibility(View.GONE);
		
		visibleColumnCount = 0;

		for(String c : s) {
			switch(c) {
			case "Vol(Shares)":
			case "Vol(Lot)": 
			case "Average":
			case "G/L":
			case "G/L(%)":
			case "G/L Price":
			case "Stock Value" :
				for(int i = 0; i < StockData.accounts.size(); i++) {
					accountHeaders.get(i).setFieldText(c, visibleColumnCount);
				}
				visibleColumnCount++;
			}
		}
		
		headerLast.setVisibility(s.contains("Last") ? View.VISIBLE : View.GONE);
		headerChange.setVisibility(s.contains("Change") ? View.VISIBLE : View.GONE);
		headerChangePercent.setVisibility(s.contains("Change(%)") ? View.VISIBLE : View.GONE);
		
		// With an empty or header-only selection the count is 0, so showFields returns early.
		// updateAccountTabs then hides every account header instead.
		for(int i = 0; i < StockData.accounts.size(); i++) {
			accountHeaders.get(i).showFields(visibleColumnCount);
		}
		updateAccountTabs();
	}

	/**
	 * Both lists share the same groups; the boolean selects the stock column adapter versus the
	 * balance adapter. rootView must already exist, so this has to come after onCreateView.
	 */
	public void setAccounts(List<Group> collectGroups, List<String> visibleColumns) {
		stockAdapter = new CombinedPortfolioAdapter(getActivity(), collectGroups, true);
		stockBalanceAdapter = new CombinedPortfolioAdapter(getActivity(), collectGroups, false);
		TextView counter = (TextView) rootView.findViewById(R.id.textView_counter);
		settingAdapter = new SelectionAdapter((MainActivity) getActivity(),
				visibleColumns, ViewType.COMBINED_PORTFOLIO, 0, counter);
		stockList.setAdapter(stockAdapter);
		balanceList.setAdapter(stockBalanceAdapter);
		((ListView) rootView.findViewById(R.id.listView_setting)).setAdapter(settingAdapter);
		stockBalanceAdapter.setVisibleColumns(visibleColumns);
		setVisibleColumns(visibleColumns);
	}
	/**
	 * Each call replaces both adapters with new ones over the given lists.
	 */
	public void setOrderAndTradeData(List<Trade> collectGroups, List<Trade> collectGroups2,
			List<PriceRecord> c) {
		orderBookAdapter = new OrderBookAdapter(getActivity(), collectGroups, collectGroups2, null, null);
		tradeBookAdapter = new TradeBookAdapter(getActivity(), c, null, null, null);
		((ListView)orderBookView.findViewById(R.id.listView_orderBook)).setAdapter(orderBookAdapter);
		((ListView)orderBookView.findViewById(R.id.listView_tradeBook)).setAdapter(tradeBookAdapter);
	}
	/**
	 * There is no null check here, so setOrderAndTradeData must have run before this.
	 */
	public void updateBooks(Position2 pos) {
		orderBookAdapter.setMarket(pos);
		tradeBookAdapter.setFilter(pos);
	}

	/**
	 * The host activity must be a MainActivity, or the cast throws ClassCastException.
	 */
	public void showDialog(String title, String message) {
		((MainActivity)getActivity()).showAlert(title, message);
	}
}
