/*
 * Drives a stock detail screen held in a fragment. It binds one quote to price labels, slides a
 * search bar, a side panel, a list overlay and an order/trade book container open and shut, and
 * feeds the order, trade and balance adapters. Each open or close step runs only when the view's
 * current visibility or width shows it is in the other state, so asking for the state it already
 * has does nothing. Closing animations finish their work in end listeners, such as refreshing the
 * order book or rebuilding the broker list from the checked watchlist. Subclasses supply the
 * broker adapter, watchlist and trade data hooks.
 */
package app.stock.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CashBalanceAdapter;
import app.adapter.OrderBookAdapter;
import app.adapter.SelectionAdapter;
import app.adapter.StringListAdapter;
import app.adapter.TradeBookAdapter;
import app.common.FeedConfig;
import app.common.FeedConfig.MenuItemType;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FeedConfig.OrderListType;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.Account;
import app.model.Position2;
import app.model.PriceRecord;
import app.model.Trade;
import app.model.portfolio.PriceLevel;
import app.model.portfolio.PriceSummary;
import app.portfolio.PortfolioController;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.view.StatusLabelHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the views and adapters as fields shared by every toggle method. The adapter fields stay
 * null until a caller or subclass assigns them, and most refresh methods guard against that.
 */
public class StockDetailFragment extends Fragment {
   protected View contentView;
   protected View portfolioOverlay;
   protected ListView stockList;
   protected EditText searchEdit;
   protected ImageView searchIcon;
   protected TextView summaryText;
   protected View searchBar;
   /**
    * Target height the search bar grows to when it opens.
    */
   protected int searchBarHeight;
   protected SelectionAdapter watchlist;
   protected StringListAdapter brokerAdapter;
   protected View sidePanel;
   protected View sidePanelContent;
   /**
    * Width the side panel's layout is set to when it opens. Its content and overlay slide left by
    * this same amount.
    */
   protected int sidePanelWidth;
   protected View sidePanelOverlay;
   protected View bookContainer;
   protected TextView emptyText;
   protected TextView priceText;
   protected TextView changeText;
   protected StatusLabelHolder lastValue;
   protected StatusLabelHolder highValue;
   protected StatusLabelHolder lowValue;
   protected StatusLabelHolder openValue;
   /**
    * Zero means not yet measured. computeWidths keeps retrying until the content view reports a
    * nonzero width.
    */
   private int contentWidth;
   protected View contentPanel;
   protected TextView lastPriceText;
   protected StatusLabelHolder changePercent;
   protected StatusLabelHolder changeValue;
   protected StatusLabelHolder tradeVolume;
   protected StatusLabelHolder tradeValue;
   /**
    * Width the book container expands to. It stays -1 until computeWidths runs on a measured
    * content view.
    */
   private int drawerOffset;
   protected PortfolioController chartView;
   protected CashBalanceAdapter tradeSession;
   protected OrderBookAdapter orderBookAdapter;
   protected TradeBookAdapter tradeBookAdapter;
   protected TextView nameText;
   protected TextView codeText;
   private Account stockSummary;
   /**
    * Starts as the full portfolio. It switches to the sub-portfolio only through newSubPortfolio
    * or the "subPortfolio" argument.
    */
   protected FeedConfig.OrderListType portfolioType;
   private FeedConfig.MenuItemType portfolioScope;

   /**
    * Defaults to the full portfolio type and scope, with no widths measured.
    */
   public StockDetailFragment() {
      new ArrayList<>();
      this.contentWidth = 0;
      this.drawerOffset = -1;
      this.portfolioType = OrderListType.PORTFOLIO;
      this.portfolioScope = MenuItemType.PORTFOLIO;
   }

   /**
    * Builds a PortfolioFragment set to sub-portfolio mode. The flag is also saved in the
    * arguments, because a fragment rebuilt by the framework gets its arguments back but not its
    * field values.
    */
   public static StockDetailFragment newSubPortfolio() {
      StockDetailFragment fr = new PortfolioFragment();
      fr.portfolioType = OrderListType.SUB_PORTFOLIO;
      fr.portfolioScope = MenuItemType.SUB_PORTFOLIO;
      Bundle args = new Bundle();
      args.putBoolean("subPortfolio", true);
      fr.setArguments(args);
      return fr;
   }

   /**
    * Reapplies sub-portfolio mode from the arguments. Without this, a fragment recreated through
    * the no-arg constructor would fall back to the full portfolio.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null && getArguments().getBoolean("subPortfolio", false)) {
         portfolioType = OrderListType.SUB_PORTFOLIO;
         portfolioScope = MenuItemType.SUB_PORTFOLIO;
      }
   }

   /**
    * Measures once and caches. For example, a content width of 1000 gives a drawer offset of 400
    * (1000*2/5) for a full portfolio in landscape. Otherwise it gives 666 (1000*2/3, integer
    * division). If the view is not laid out yet its width is 0, so the cache stays empty and the
    * next call measures again.
    */
   private void computeWidths() {
      if(this.contentWidth == 0) {
         this.contentWidth = this.contentView.getWidth();
         if(this.portfolioType != OrderListType.SUB_PORTFOLIO && FormatUtil.isLandscape()) {
            this.drawerOffset = this.contentWidth * 2 / 5;
         } else {
            this.drawerOffset = this.contentWidth * 2 / 3;
         }
      }

   }
   /**
    * Unregisters the chart before the framework teardown runs, if a chart was ever set.
    */
   @Override
   public void onDestroy(){
	  if(this.chartView != null) {
	     this.chartView.unregister();
	  }

	  super.onDestroy();
   }

   /**
    * Writes the price into the current balance. Any exception from the session's balance is
    * swallowed, so a call with no usable balance leaves everything unchanged.
    */
   public void setOrderPrice(double price) {
      if(this.tradeSession != null) {
         try {
            this.tradeSession.getBalance().setRawE(price);
         } catch (Exception err) {}
      }

   }

   /**
    * Sets the quantity on the balance only when one exists. Other exceptions are swallowed as in
    * setOrderPrice.
    */
   public void setOrderQuantity(double quantity) {
      if(this.tradeSession != null) {
         try {
            PriceSummary balance = this.tradeSession.getBalance();
            if(balance != null) {
               balance.setSumTurnover(quantity);
            }
         } catch (Exception err) {}
      }

   }

   public String getSearchText() {
      return this.searchEdit.getText().toString();
   }

   public OrderListType getPortfolioType() {
      return this.portfolioType;
   }

   public Account getStockSummary() {
      return this.stockSummary;
   }

   public FeedConfig.MenuItemType getPortfolioScope() {
      return this.portfolioScope;
   }

   /**
    * 0 is View.VISIBLE.
    */
   public boolean isSearchBarVisible() {
      return this.searchBar.getVisibility() == 0;
   }

   /**
    * Search mode hides the search icon (8 is View.GONE) and shows the content panel. Leaving
    * search mode reverses both.
    */
   public void setSearchMode(boolean active) {
      this.searchIcon.setVisibility(active?8:0);
      this.contentPanel.setVisibility(active?0:8);
   }

   public boolean isContentVisible() {
      return this.contentPanel.getVisibility() == 0;
   }

   public void setStockListEnabled(boolean enabled) {
      this.stockList.setEnabled(enabled);
   }

   public void refreshTradeSession() {
      if(this.tradeSession != null) {
         this.tradeSession.notifyDataSetChanged();
      }

   }

   /**
    * Expands the book container from width 0 to drawerOffset, or collapses it back to 0. Only the
    * collapse resets the chart and refreshes the order book, and it does so after the animation
    * ends, so chartView must be set by then. The current width, not a flag, decides which branch
    * runs.
    */
   public void setChartExpanded(boolean expanded) {
      this.computeWidths();
      if(expanded && this.bookContainer.getWidth() == 0) {
         MenuHelper.animateWidth(0, this.drawerOffset, this.bookContainer).start();
      } else if(!expanded && this.bookContainer.getWidth() != 0) {
         ValueAnimator anm = MenuHelper.animateWidth(this.drawerOffset, 0, this.bookContainer);
         anm.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               StockDetailFragment.this.chartView.resetPortfolio();
               StockDetailFragment.this.refreshOrderBook();
            }
         });
         anm.start();
      }

   }

   public void refreshOrderBook() {
      if(this.orderBookAdapter != null) {
         this.orderBookAdapter.notifyDataSetChanged();
      }

   }

   /**
    * Opening makes the bar visible before animating its height from 0, because a GONE view would
    * not show the growth. The edit field takes focus only once the bar is fully open.
    */
   public void setSearchBarVisible(boolean visible) {
      // With no entries in StockData.accounts, the search bar never opens or closes.
      if(StockData.accounts.size() > 0) {
         if(visible && this.searchBar.getVisibility() == 8) {
            this.searchBar.setVisibility(0);
            ValueAnimator oAnim = MenuHelper.animateHeight(0, this.searchBarHeight, this.searchBar);
            oAnim.addListener(new AnimatorListenerAdapter() {
               @Override
               public void onAnimationEnd(Animator animation) {
                  StockDetailFragment.this.searchEdit.requestFocus();
               }
            });
            oAnim.start();
         } else if(!visible && this.searchBar.getVisibility() == 0) {
            // Clears the query before the bar shrinks from its current height. Once the animation
            // ends, the bar is hidden, focus is dropped and the portfolio overlay is closed too.
            this.searchEdit.setText("");
            ValueAnimator cAnim = MenuHelper.animateHeight(this.searchBar.getHeight(), 0, this.searchBar);
            cAnim.addListener(new AnimatorListenerAdapter() {
               @Override
               public void onAnimationEnd(Animator animation) {
                  StockDetailFragment.this.searchBar.setVisibility(8);
                  StockDetailFragment.this.searchEdit.clearFocus();
                  StockDetailFragment.this.setPortfolioOverlayVisible(false);
               }
            });
            cAnim.start();
         }
      }

   }

   public void refreshBrokerList() {
      if(this.brokerAdapter != null) {
         this.brokerAdapter.notifyDataSetChanged();
      }

   }

   /**
    * Showing the overlay slides the stock list left by its full width. Hiding it slides the list
    * back and, when that finishes, hides the overlay and blanks the summary text.
    */
   public void setPortfolioOverlayVisible(boolean visible) {
      if(visible && this.portfolioOverlay.getVisibility() == 8) {
         int listWidth = this.stockList.getWidth();
         this.portfolioOverlay.setVisibility(0);
         // The list's ViewPropertyAnimator is reused across calls and keeps its last listener.
         // Clearing it stops an earlier hide listener from firing at the end of this show
         // animation.
         this.stockList.animate().setListener(null).translationX((float)(-listWidth)).start();
      } else if(!visible && this.portfolioOverlay.getVisibility() == 0) {
         this.stockList.animate().translationX(0.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               StockDetailFragment.this.portfolioOverlay.setVisibility(8);
               StockDetailFragment.this.summaryText.setText("");
            }
         }).start();
      }

   }

   public void refreshTradeBook() {
      if(this.tradeBookAdapter != null) {
         this.tradeBookAdapter.notifyDataSetChanged();
      }

   }

   public void setSidePanelVisible(boolean visible) {
      // Like the search bar, the side panel does nothing while StockData.accounts is empty.
      if(StockData.accounts.size() > 0) {
         // Opening sets the panel's layout width first. The content and the overlay then slide
         // left by sidePanelWidth, and the overlay is shown.
         if(visible && this.sidePanel.getWidth() == 0) {
            ViewGroup.LayoutParams layoutParams = this.sidePanel.getLayoutParams();
            layoutParams.width = this.sidePanelWidth;
            this.sidePanel.setLayoutParams(layoutParams);
            this.sidePanelContent.animate().setListener(null).translationX((float)(-this.sidePanelWidth)).start();
            this.sidePanelOverlay.animate().translationX((float)(-this.sidePanelWidth)).start();
            this.sidePanelOverlay.setVisibility(0);
         } else if(!visible && this.sidePanel.getWidth() > 0) {
            // On close, once the content has slid back, the panel collapses to width 0. The
            // checked watchlist entries are then collected and used in order: to build a new
            // broker adapter, to label it, to save them in the chart and to hand them to
            // applyWatchlist.
            this.sidePanelContent.animate().translationX(0.0F).setListener(new AnimatorListenerAdapter() {
               @Override
               public void onAnimationEnd(Animator animation) {
                  ViewGroup.LayoutParams layoutParams = StockDetailFragment.this.sidePanel.getLayoutParams();
                  layoutParams.width = 0;
                  StockDetailFragment.this.sidePanel.setLayoutParams(layoutParams);
                  StockDetailFragment.this.watchlist.collectChecked();
                  List<String> checkedList = StockDetailFragment.this.watchlist.getSelected();
                  StockDetailFragment.this.brokerAdapter = StockDetailFragment.this.createBrokerAdapter(checkedList);
                  StockDetailFragment.this.brokerAdapter.setLabels(checkedList);
                  StockDetailFragment.this.chartView.savePortfolioFields(checkedList);
                  StockDetailFragment.this.applyWatchlist(checkedList);
               }
            }).start();
            // The overlay slides back and is hidden right away, without waiting for the content
            // animation to end.
            this.sidePanelOverlay.animate().translationX(0.0F).start();
            this.sidePanelOverlay.setVisibility(8);
         }
      }

   }

   /**
    * Replaces the balance with a fresh empty PriceSummary and refreshes the list. Unlike
    * setOrderPrice, this needs tradeSession to be set.
    */
   public void resetOrder() {
      this.refreshBrokerList();
      this.tradeSession.setBalance(new PriceSummary());
      this.refreshTradeSession();
   }

   /**
    * The host activity must be a MainActivity, because the header text comes from it.
    */
   public String formatPortfolioType(OrderListType oType) {
      MainActivity main = (MainActivity)this.getActivity();
      return main.getHeaderText(oType);
   }

   /**
    * A null stock shows placeholders in white. Otherwise change = last price - previous close. Example:
    * 105 - 100 = +5, shown green.
    */
   public void bindQuote(Position2 stock) {
      double change;
      if(stock != null) {
         if(!StockData.shariaCodes.contains(stock.getSecurityCode()) && StockData.hasSyariahAccount) {
            // 17 sets anti-alias plus strike-through and replaces every other paint flag. Only
            // non-sharia codes get this, and only while hasSyariahAccount is set.
            this.priceText.setPaintFlags(17);
            this.changeText.setPaintFlags(17);
         } else {
            // -17 is ~16, so only the strike-through bit is cleared and the other paint flags are
            // kept.
            this.priceText.setPaintFlags(this.priceText.getPaintFlags() & -17);
            this.changeText.setPaintFlags(this.changeText.getPaintFlags() & -17);
         }

         this.priceText.setText(stock.getSecurityCode());
         this.changeText.setText(stock.getSecurityName());
         // The previous close goes into the last value holder in every non-null case.
         this.lastValue.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getPrevPrice()));
         change = stock.getLastPrice() - stock.getPrevPrice();
         // A last price of 0 means the previous close fills every price field and change is
         // forced to 0, so the colours show yellow.
         if(stock.getLastPrice() == 0.0D) {
            this.highValue.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getPrevPrice()));
            this.lowValue.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getPrevPrice()));
            this.openValue.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getPrevPrice()));
            this.lastPriceText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getPrevPrice()));
            change = 0.0D;
         } else {
            // Each of these holders takes its colour further down from the same price written into
            // it here.
            this.highValue.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getHighPrice()));
            this.lowValue.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getOpenPrice()));
            this.openValue.setValue(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getLowPrice()));
            this.lastPriceText.setText(FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, stock.getLastPrice()));
         }

         if(change > 0.0D) {
            this.changeValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_ihsg_green));
            this.changePercent.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_ihsg_green));
            this.lastPriceText.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.kim_ihsg_green));
         } else if(change < 0.0D) {
            this.changeValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.ihsg_red_font));
            this.changePercent.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.ihsg_red_font));
            this.lastPriceText.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.ihsg_red_font));
         } else {
            this.changeValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_view_yellow));
            this.changePercent.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_view_yellow));
            this.lastPriceText.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.kim_view_yellow));
         }

         // Low, high and open are each coloured against the previous close. A value of 0, or one
         // equal to it, shows yellow.
         if(stock.getOpenPrice() != 0.0D && stock.getOpenPrice() != stock.getPrevPrice()) {
            if(stock.getOpenPrice() > stock.getPrevPrice()) {
               this.lowValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_ihsg_green));
            } else {
               this.lowValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.ihsg_red_font));
            }
         } else {
            this.lowValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_view_yellow));
         }

         if(stock.getHighPrice() != 0.0D && stock.getHighPrice() != stock.getPrevPrice()) {
            if(stock.getHighPrice() > stock.getPrevPrice()) {
               this.highValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_ihsg_green));
            } else {
               this.highValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.ihsg_red_font));
            }
         } else {
            this.highValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_view_yellow));
         }

         if(stock.getLowPrice() != 0.0D && stock.getLowPrice() != stock.getPrevPrice()) {
            if(stock.getLowPrice() > stock.getPrevPrice()) {
               this.openValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_ihsg_green));
            } else {
               this.openValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.ihsg_red_font));
            }
         } else {
            this.openValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.kim_view_yellow));
         }

         // The "+" is added only when change is zero or positive. For example, a last price of 0
         // forces change to 0, which shows as "+" followed by the formatted zero, in yellow. A
         // negative change gets no prefix, so its text is whatever formatValue produces.
         String sign = change >= 0.0D?"+":"";
         this.changeValue.setValue(sign + FormatUtil.formatValue(NumberSuffixMode.NO_NUMBER_BEHIND, change));
         // The percent text is built from change against the previous close, with its "%" removed,
         // since the label shows the number alone.
         this.changePercent.setValue(sign + FormatUtil.formatPercent(change, stock.getPrevPrice()).replace("%", ""));
         this.tradeVolume.setValue(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, stock.getValue()));
         this.tradeValue.setValue(FormatUtil.formatValue(NumberSuffixMode.SHORTEN_ONE_NUMBER_BEHIND, stock.getVolume()));
      } else {
         // With no stock, every field shows placeholder text. All coloured values are reset to
         // white, so no green, red or yellow from an earlier quote is left on screen.
         this.priceText.setText(R.string.space);
         this.changeText.setText(R.string.space);
         this.lastPriceText.setText(R.string.ihsg_value);
         this.lastValue.setValueResource(R.string.ihsg_value);
         this.highValue.setValueResource(R.string.ihsg_value);
         this.lowValue.setValueResource(R.string.ihsg_value);
         this.openValue.setValueResource(R.string.ihsg_value);
         this.tradeVolume.setValueResource(R.string.ihsg_value);
         this.tradeValue.setValueResource(R.string.ihsg_value);
         this.changePercent.setValueResource(R.string.ihsg_value);
         this.changeValue.setValueResource(R.string.ihsg_value);
         this.changeValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.white));
         this.changePercent.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.white));
         this.lastPriceText.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.white));
         this.lowValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.white));
         this.highValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.white));
         this.openValue.setValueColor(ContextCompat.getColor(this.getActivity(), R.color.white));
      }

   }

   /**
    * Swaps in the given balance and redraws the session list. tradeSession must already be set.
    */
   public void submitOrder(PriceSummary balance) {
      this.tradeSession.setBalance(balance);
      this.refreshTradeSession();
   }

   // Throws NullPointerException unless overridden.
   protected void applyWatchlist(List<String> checkedList) {
      throw null;
   }

   /**
    * Needs setupBooks to have run first, because both adapters are used without a null check.
    */
   public void updateBooks(Position2 board) {
      this.orderBookAdapter.setMarket(board);
      this.tradeBookAdapter.setFilter(board);
   }

   public void setCodeAndName(String code, String name) {
      this.codeText.setText(code);
      this.nameText.setText(name);
   }

   /**
    * The summary must not be null. The label reads as the account number followed by its type in
    * parentheses.
    */
   public void setStockSummary(Account summary) {
      this.stockSummary = summary;
      this.summaryText.setText(String.format("%s (%s)", new Object[]{this.stockSummary.getAccountNumber(), this.stockSummary.getType()}));
   }

   /**
    * Creates new order and trade book adapters and attaches them to the two list views inside the
    * book container. Any previously held adapters are replaced.
    */
   public void setupBooks(List<Trade> orders, List<Trade> trades, List<PriceRecord> prices) {
      this.orderBookAdapter = new OrderBookAdapter(this.getActivity(), orders, trades, null, null);
      this.tradeBookAdapter = new TradeBookAdapter(this.getActivity(), prices, null, null, null);
      ((ListView)this.bookContainer.findViewById(R.id.listView_orderBook)).setAdapter(this.orderBookAdapter);
      ((ListView)this.bookContainer.findViewById(R.id.listView_tradeBook)).setAdapter(this.tradeBookAdapter);
   }

   /**
    * Like formatPortfolioType, this relies on the host activity being a MainActivity.
    */
   public void showDialog(String title, String message) {
      MainActivity main = (MainActivity)this.getActivity();
      main.showAlert(title, message);
   }

   // Throws NullPointerException unless overridden.
   protected StringListAdapter createBrokerAdapter(List<String> ignored) {
      throw null;
   }

   // Throws NullPointerException unless overridden.
   public void updateTradeData(List<PriceLevel> prices, List<String> order) {
      throw null;
   }
}
