/*
 * Builds the order-entry screen for one buy or sell order, with the side fixed by the boolean that
 * newInstance stores in the arguments. onCreate inflates the layout once, snapshots
 * StockData.stockScores into a full list and a day-trade list, and points almost every control at
 * a single BuySellController that handles clicks, text changes and list picks. The controller
 * drives the screen through the public setters and toggles, and the public getters return the
 * form's current state. After the first layout, three pages (order book, summary, stock notes) sit
 * side by side in a horizontal scroll view that snaps to whole pages. The stock code panel and the
 * PIN panel slide open and shut and each closes the other; closing the stock code panel resolves
 * the typed code, swaps the order book subscription and calls submitOrder.
 */
package app.trading.buysell;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import app.adapter.ConfirmationAdapter;
import app.adapter.ListItemAdapter;
import app.adapter.OrderBookAdapter;
import app.adapter.StockNoteAdapter;
import app.adapter.TradingAccountAdapter2;
import app.common.FeedConfig.NumberSuffixMode;
import app.common.FeedConfig.MenuItemType;
import app.common.FeedConfig.ReportCategory;
import app.common.FormatUtil;
import app.common.MenuHelper;
import app.common.RequestManager;
import app.common.StockData;
import app.model.Account;
import app.model.Holding;
import app.model.Position2;
import app.model.Profile;
import app.model.Trade;
import app.model.corporate.StockIdentifier;
import app.presenter.BuySellController;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.ApiUrls;
import id.co.belviria.postmaterial.connection.JsonPayload;
import id.co.belviria.postmaterial.connection.ServiceRequests;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BuySellFragment extends Fragment {
   /**
    * Inflated once in onCreate and handed back by onCreateView; the null check there keeps a
    * second onCreate from rebuilding the views.
    */
   private View rootView;
   private EditText stockCodeInput;
   private EditText volumeInput;
   private EditText priceInput;
   private ListView accountList;
   private View pinLayout;
   private View accountListLayout;
   private ListView stockNoteList;
   private View orderBookBg;
   private TextView stockNoteText;
   private View summaryBg;
   /**
    * Read from the "PARAMETER" argument; true gives a green background, the all_stock label, side
    * code 1 and the SELL order book type.
    */
   private boolean isSell = false;
   /**
    * Root width captured by the global layout listener; tab setup waits until this is positive.
    */
   private int viewWidth;
   /**
    * Created in onCreate after every view is found; all listeners registered there point to it, so
    * no event reaches the form before it exists.
    */
   private BuySellController presenter;
   /**
    * Holds a view id, not a code: textView_regular or textView_cash, changed only by selectOption;
    * getSettlementCode maps it to "RG" or "TN".
    */
   private int settlementType;
   /**
    * Also a view id, textView_day or textView_session; getDurationCode maps session to 1 and
    * anything else to 0.
    */
   private int durationType;
   private TextView settlementRegularButton;
   private TextView settlementCashButton;
   private TextView durationSessionButton;
   private TextView durationDayButton;
   private TextView accountIdText;
   private EditText accountPinInput;
   private TextView priceMinButton;
   private TextView pricePlusButton;
   private TextView volumeMinButton;
   private TextView volumePlusButton;
   private TextView stockCodeText;
   private TextView tradingAccountText;
   private ListView summaryList;

   /**
    * Backing list handed to stockNoteAdapter; it is cleared and refilled in place so the adapter
    * keeps seeing the same list object.
    */
   private ArrayList<StockIdentifier> stockNotes;
   private ListItemAdapter searchAdapter;
   private StockNoteAdapter stockNoteAdapter;
   private ConfirmationAdapter confirmationAdapter;
   /**
    * Null until setSummaryList runs, which is why refreshSummaryList checks it.
    */
   private ConfirmationAdapter summaryAdapter;
   /**
    * Created by setOrderBook; refreshOrderBook and the closing branch of toggleStockCodeInput use
    * it without a null check, so setOrderBook has to run before either.
    */
   private OrderBookAdapter orderBookAdapter;
   /**
    * Set only by showSelectedAccount; getValidationMessage and resetForm ask
    * presenter.getAccount() instead, so the two can differ.
    */
   private Account selectedAccount;
   /**
    * Copy of StockData.stockScores made in onCreate; setAccountInfo shows it for accounts that are
    * not day-trade.
    */
   private final ArrayList<Holding> allStocks = new ArrayList();
   /**
    * Only the stocks whose isSelected() is true; setAccountInfo shows this list for day-trade
    * accounts.
    */
   private final ArrayList<Holding> eligibleStocks = new ArrayList();
   private View orderBookLayout;
   private View confirmationLayout;
   private View stockCodeLayout;
   private View buySellInfoLayout;
   private HorizontalScrollView scrollView;
   private View loadingLayout;
   /**
    * Fixed page order: slot 0 order book, slot 1 summary, slot 2 stock notes; resetScrollState
    * fills in views and bounds.
    */
   private BuySellFragment.TabSlot[] tabSlots;
   /**
    * Pixel heights converted from 180dp and 120dp in onCreate, used as the open height of the
    * stock code and PIN panels.
    */
   private int stockCodeSlideHeight;
   private int pinSlideHeight;

   /**
    * Starts with regular settlement and day duration; the buy or sell side comes later from the
    * arguments set by newInstance.
    */
   public BuySellFragment() {
      this.settlementType = R.id.textView_regular;
      this.durationType = R.id.textView_day;
      this.stockNotes = new ArrayList();
      // All three slots exist from the start, so resetScrollState, the touch handler and
      // scrollToTab can index them directly.
      this.tabSlots = new BuySellFragment.TabSlot[]{new BuySellFragment.TabSlot(), new BuySellFragment.TabSlot(), new BuySellFragment.TabSlot()};
   }

   // Lays the three tab pages side by side, each one scroll view wide.
   private void resetScrollState() {
      // Uses measured sizes, so it only gives real bounds after a layout pass; onCreateView calls
      // it from a global layout listener for that reason.
      if (this.scrollView != null && this.buySellInfoLayout != null) {
         int width = this.scrollView.getMeasuredWidth();
         int height = this.scrollView.getMeasuredHeight();
         int[] tabIds = new int[]{R.id.textView_orderBook, R.id.textView_summary, R.id.textView_stockNote};
         this.tabSlots[0].contentView = this.orderBookLayout;
         this.tabSlots[1].contentView = this.summaryList;
         this.tabSlots[2].contentView = this.stockNoteList;
         this.tabSlots[0].backgroundView = this.orderBookBg;
         this.tabSlots[1].backgroundView = this.summaryBg;
         this.tabSlots[2].backgroundView = this.stockNoteText;

         for(int i = 0; i < this.tabSlots.length; ++i) {
            if (this.tabSlots[i] != null) {
               this.tabSlots[i].tabId = tabIds[i];
               this.tabSlots[i].index = i;
               // Each page is one viewport wide and placed at i times that width; with width 400
               // and height 600, slot 0 spans 0–400, slot 1 400–800, slot 2 800–1200.
               this.tabSlots[i].bounds = new Rect(i * width, 0, width + i * width, height);
               LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, height);
               this.tabSlots[i].contentView.setLayoutParams(param);
            }
         }

         // The new layout params only take effect on the next layout pass, which this requests.
         this.scrollView.requestLayout();
      }
   }

   @Override
   public void onDestroy() {
      // The controller is created in onCreate, so this check covers a fragment destroyed before
      // its views were built.
      if (this.presenter != null) {
         this.presenter.unregisterReceiver();
      }

      super.onDestroy();
   }

   /**
    * Checks run in a fixed order and the first failure wins; the literal "true" means every check
    * passed, so callers compare against that string. Empty or non-integer price or volume parse to
    * 0 and read as missing, e.g. price "12.5" gives "Input Price".
    */
   public String getValidationMessage() {
      if (this.presenter.getAccount() == null) {
         return "Select Trading Account";
      } else if (this.getStockCode().equals("")) {
         return "Select Stock Code";
      } else if (this.getPriceValue() == 0) {
         return "Input Price";
      } else {
         return this.getVolumeValue() == 0 ? "Input Volume" : "true";
      }
   }

   public void clearAccountId() {
      this.accountIdText.setText("");
   }

   public void hideConfirmation() {
      this.confirmationLayout.setVisibility(View.GONE);
   }

   /**
    * Anything other than the cash button id, including the regular id, yields "RG".
    */
   public String getSettlementCode() {
      return this.settlementType == R.id.textView_cash ? "TN" : "RG";
   }

   /**
    * 1 for sell, 0 for buy, following isSell.
    */
   public int getSideCode() {
      return this.isSell ? 1 : 0;
   }

   /**
    * Session gives 1; day, or any other stored id, gives 0.
    */
   public int getDurationCode() {
      return this.durationType == R.id.textView_session ? 1 : 0;
   }

   public String getAccountPin() {
      return this.accountPinInput.getText().toString();
   }

   /**
    * Integer parse only; empty text or text such as "1.5" returns 0 rather than throwing.
    */
   public int getPriceValue() {
      try {
         return Integer.parseInt(this.priceInput.getText().toString());
      } catch (NumberFormatException e) {
         return 0;
      }
   }

   public Account getSelectedAccount() {
      return this.selectedAccount;
   }

   public String getStockCode() {
      return this.stockCodeText.getText().toString();
   }

   /**
    * Same rule as getPriceValue: empty or non-integer volume text returns 0.
    */
   public int getVolumeValue() {
      try {
         return Integer.parseInt(this.volumeInput.getText().toString());
      } catch (NumberFormatException e) {
         return 0;
      }
   }

   public boolean isPinLayoutVisible() {
      return this.pinLayout.getVisibility() == View.VISIBLE;
   }

   public boolean isSellMode() {
      return this.isSell;
   }

   public void refreshSummaryList() {
      if (this.summaryAdapter != null) {
         this.summaryAdapter.notifyDataSetChanged();
      }

   }

   /**
    * Clears the order fields but keeps the chosen account; the order of steps matters, because the
    * order book call needs the displayed stock code before it is wiped below.
    */
   public void resetForm() {
      this.presenter.resetSummary();
      // Going through selectOption resets both the button styling and the stored settlement and
      // duration ids.
      this.selectOption(R.id.textView_regular);
      this.selectOption(R.id.textView_day);
      // The account label is rebuilt as "number (type)" from the controller's account, so a reset
      // does not drop the account choice.
      if (this.presenter.getAccount() != null) {
         this.accountIdText.setText(this.presenter.getAccount().getAccountNumber() + " (" + this.presenter.getAccount().getType() + ")");
      } else {
         this.accountIdText.setText("");
      }

      // Only when a code is shown: the book for that code is called with false
      // (toggleStockCodeInput uses false for the old code and true for the new one), then local
      // orders are cleared and the list redrawn.
      if (!this.stockCodeText.getText().toString().equals("")) {
         ServiceRequests.setOrderBook(this.getActivity(), false, this.stockCodeText.getText().toString(), this.isSell ? MenuItemType.SELL : MenuItemType.BUY);
         this.presenter.clearOrders();
         this.refreshOrderBook();
      }

      this.stockCodeText.setText("");
      this.stockCodeInput.setText("");
      this.priceInput.setText("");
      this.volumeInput.setText("");
      // Cleared in place because stockNoteAdapter holds this same list.
      this.stockNotes.clear();
      if (this.stockNoteList != null) {
         if (this.stockNoteAdapter != null) {
            this.stockNoteAdapter.notifyDataSetChanged();
         }
         this.stockNoteList.invalidateViews();
      }

      // Puts the notes tab label and color back to the values fetchStockNotes uses when a stock
      // has no notes.
      if (this.stockNoteText != null) {
         this.stockNoteText.setText("Note");
         this.stockNoteText.setTextColor(-1);
      }

   }

   /**
    * The GONE check makes repeat calls no-ops while the confirmation is already open;
    * confirmationAdapter must already exist from setConfirmationList.
    */
   public void showConfirmation() {
      if (this.confirmationLayout.getVisibility() == View.GONE) {
         BuySellController.OrderRequest order = this.presenter.buildOrderRequest();
         // The adapter is refreshed after buildOrderRequest, and the returned request's side picks
         // the "Sell" or "Buy" title.
         this.confirmationAdapter.notifyDataSetChanged();
         ((TextView)this.confirmationLayout.findViewById(R.id.textView_confirmTitle)).setText(order.isSellOrder() ? "Sell Confirmation" : "Buy Confirmation");
         this.confirmationLayout.setVisibility(View.VISIBLE);
      }
   }

   public void refreshOrderBook() {
      this.orderBookAdapter.notifyDataSetChanged();
   }

   /**
    * Exactly one slot gets the highlight color and the rest go transparent; for slot 2 the
    * highlighted view is the stockNoteText label itself.
    */
   private void highlightTab(int activeIndex) {
      for(int i = 0; i < this.tabSlots.length; ++i) {
         if (this.tabSlots[i].backgroundView != null) {
            this.tabSlots[i].backgroundView.setBackgroundResource(i == activeIndex ? id.co.belviria.postmaterial.R.color.kim_orange : id.co.belviria.postmaterial.R.color.transparent);
         }
      }

   }

   /**
    * true builds a sell form, false a buy form; the flag is read back in onCreate under the same
    * "PARAMETER" key.
    */
   public static BuySellFragment newInstance(boolean orderType) {
      BuySellFragment instance = new BuySellFragment();
      Bundle args = new Bundle();
      args.putBoolean("PARAMETER", orderType);
      instance.setArguments(args);
      return instance;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without arguments the form stays in buy mode.
      if (this.getArguments() != null) {
         this.isSell = this.getArguments().getBoolean("PARAMETER", false);
      }

      this.stockCodeSlideHeight = (int)FormatUtil.dpToPx(this.getActivity(), 180.0F);
      this.pinSlideHeight = (int)FormatUtil.dpToPx(this.getActivity(), 120.0F);
      // Iterates the shared StockData.stockScores list; every stock goes into allStocks and only
      // selected ones into eligibleStocks.
      Iterator it = StockData.stockScores.iterator();

      while(it.hasNext()) {
         Holding stock = (Holding)it.next();
         this.allStocks.add(stock);
         if (stock.isSelected()) {
            this.eligibleStocks.add(stock);
         }
      }

      // Views are built only once and kept in rootView, so later calls reuse them and onCreateView() returns
      // the same view.
      if (this.rootView == null) {
         this.rootView = View.inflate(this.getActivity(), id.co.belviria.postmaterial.R.layout.fragment_buy_sell, null);
         this.orderBookLayout = this.rootView.findViewById(R.id.linearLayout_orderBook);
         this.confirmationLayout = this.rootView.findViewById(R.id.linearLayout_confirmation);
         this.accountListLayout = this.rootView.findViewById(R.id.linearLayout_insertPin);
         this.orderBookBg = this.rootView.findViewById(R.id.view_orderBookBg);
         this.summaryBg = this.rootView.findViewById(R.id.view_summaryBg);
         this.loadingLayout = this.rootView.findViewById(R.id.linearLayout_loading);
         this.stockNoteList = (ListView)this.rootView.findViewById(R.id.listView_stockNote);
         this.stockNoteText = (TextView)this.rootView.findViewById(R.id.textView_stockNote);
         this.priceInput = (EditText)this.rootView.findViewById(R.id.editText_price);
         this.volumeInput = (EditText)this.rootView.findViewById(R.id.editText_volumeLot);
         this.stockCodeInput = (EditText)this.rootView.findViewById(R.id.editText_stockCode);
         this.accountPinInput = (EditText)this.rootView.findViewById(R.id.editText_accountPin);
         this.accountPinInput.setTypeface(Typeface.MONOSPACE);
         this.priceMinButton = (TextView)this.rootView.findViewById(R.id.textView_pricemin);
         this.pricePlusButton = (TextView)this.rootView.findViewById(R.id.textView_priceplus);
         this.volumeMinButton = (TextView)this.rootView.findViewById(R.id.textView_volmin);
         this.volumePlusButton = (TextView)this.rootView.findViewById(R.id.textView_volplus);
         this.settlementRegularButton = (TextView)this.rootView.findViewById(R.id.textView_regular);
         this.settlementCashButton = (TextView)this.rootView.findViewById(R.id.textView_cash);
         this.durationDayButton = (TextView)this.rootView.findViewById(R.id.textView_day);
         this.durationSessionButton = (TextView)this.rootView.findViewById(R.id.textView_session);
         this.accountIdText = (TextView)this.rootView.findViewById(R.id.textView_accountId);
         this.stockCodeText = (TextView)this.rootView.findViewById(R.id.textView_stockCode);
         this.tradingAccountText = (TextView)this.rootView.findViewById(R.id.textView_tradingAccount);
         this.accountList = (ListView)this.rootView.findViewById(R.id.listView_accountList);
         this.summaryList = (ListView)this.rootView.findViewById(R.id.listView_buySellSummary);
         this.pinLayout = this.rootView.findViewById(R.id.linearLayout_accountPin);
         this.stockCodeLayout = this.rootView.findViewById(R.id.linearLayout_stockCode);
         // The label reads the space string when there is at least one account, otherwise
         // no_account, and is disabled when the list is empty so it cannot be tapped.
         final ArrayAdapter<Account> adapter = new TradingAccountAdapter2(this.getActivity(), StockData.accounts);
         this.accountList.setAdapter(adapter);
         this.accountIdText.setText(adapter.getCount() > 0 ? id.co.belviria.postmaterial.R.string.space : id.co.belviria.postmaterial.R.string.no_account);
         this.accountIdText.setEnabled(adapter.getCount() > 0);
         this.searchAdapter = new ListItemAdapter(this.getActivity(), id.co.belviria.postmaterial.R.layout.adapter_search, R.id.textView_search_code, R.id.textView_search_name, Holding.class) {
         };
         ListView stockList = (ListView)this.rootView.findViewById(R.id.listView_buySellStock);
         stockList.setAdapter(this.searchAdapter);
         // Leaving the code field closes the stock code panel, and closing is what resolves the
         // typed code.
         this.stockCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
               if (!hasFocus) {
                  BuySellFragment.this.toggleStockCodeInput(false);
               }

            }
         });
         // Search filter over the live StockData.stockScores list, rebuilt on every keystroke and
         // pushed into searchAdapter.
         this.stockCodeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Case-insensitive substring match on code or name: "ba" becomes "BA" and matches any
            // stock whose code or name contains "BA"; an empty query matches every stock.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               String query = s.toString().toUpperCase();
               List result = new ArrayList();
               Account acc = BuySellFragment.this.presenter.getAccount();
               // With no account chosen the full list is searched; a day-trade account limits hits
               // to stocks with isSelected() true.
               boolean isDayTrade = acc == null ? false : acc.isDayTrade();

               for(int i = 0; i < StockData.stockScores.size(); ++i) {
                  Holding stock = StockData.stockScores.get(i);
                  if (isDayTrade) {
                     if (stock.isSelected() && (stock.getCode().toUpperCase().contains(query) || stock.getName().toUpperCase().contains(query))) {
                        result.add(stock);
                     }
                  } else if (stock.getCode().toUpperCase().contains(query) || stock.getName().toUpperCase().contains(query)) {
                     result.add(stock);
                  }
               }

               BuySellFragment.this.searchAdapter.setItems(result);
            }
         });
         this.scrollView = (HorizontalScrollView)this.rootView.findViewById(R.id.buysell_scroll);
         this.scrollView.setOnTouchListener(new View.OnTouchListener() {
            // On release, snaps to the page that overlaps the visible area most.
            public boolean onTouch(View v, MotionEvent event) {
               if (event.getAction() == 1) {
                  int visibleWidth = BuySellFragment.this.scrollView.getMeasuredWidth();
                  int visibleLeft = BuySellFragment.this.scrollView.getScrollX();
                  int visibleRight = BuySellFragment.this.scrollView.getScrollX() + visibleWidth;
                  int bestIndex = -1;
                  int bestOverlap = 0;

                  // Trace: width 400, scrollX 150, so 150–550 is visible. Slot 0 (0–400) starts
                  // left of the view, overlap 400−150=250; slot 1 (400–800) starts inside, overlap
                  // 550−400=150; slot 2 (800–1200) gets 0. Slot 0 wins and the view snaps back to
                  // x=0.
                  for(int i = 0; i < BuySellFragment.this.tabSlots.length; ++i) {
                     Rect bounds = BuySellFragment.this.tabSlots[i].bounds;
                     if (bounds != null) {
                        int left = bounds.left;
                        int right = left + bounds.width();
                        int overlap = 0;
                        // A page starting inside the viewport counts from its left edge to the
                        // viewport's right edge; a page starting before it counts from the
                        // viewport's left edge to the page's right edge.
                        if (visibleLeft <= left && left <= visibleRight) {
                           overlap = visibleRight - left;
                        } else if (visibleLeft >= left && visibleLeft <= right) {
                           overlap = right - visibleLeft;
                        }

                        // Strict comparison: ties keep the lower index, and a zero overlap never
                        // picks a page, so bestIndex stays -1 if nothing overlaps.
                        if (overlap > bestOverlap) {
                           bestIndex = i;
                           bestOverlap = overlap;
                        }
                     }
                  }

                  if (bestIndex >= 0) {
                     final Point anchor = new Point(BuySellFragment.this.tabSlots[bestIndex].bounds.left, BuySellFragment.this.tabSlots[bestIndex].bounds.top);
                     final int activeIndex = bestIndex;
                     // Posted so the snap runs after the scroll view has handled this release
                     // event.
                     BuySellFragment.this.scrollView.post(new Runnable() {
                        public void run() {
                           BuySellFragment.this.scrollView.smoothScrollTo(anchor.x, anchor.y);
                           BuySellFragment.this.highlightTab(activeIndex);
                        }
                     });
                  }
               }

               // Returning false leaves the event to the scroll view, so normal dragging keeps
               // working alongside the snap.
               return false;
            }
         });
         this.buySellInfoLayout = this.rootView.findViewById(R.id.buysell_info);
         if (this.stockNoteList != null) {
            this.stockNoteAdapter = new StockNoteAdapter(this.getActivity(), id.co.belviria.postmaterial.R.layout.adapter_stock_note, this.stockNotes);
            this.stockNoteList.setAdapter(this.stockNoteAdapter);
         }

         // Sell mode only changes the background and the label of the textView_all control; the
         // rest of the layout is shared.
         if (this.isSell) {
            this.rootView.findViewById(R.id.linearLayout_buySell_background).setBackgroundResource(id.co.belviria.postmaterial.R.color.kim_ihsg_green);
            ((TextView)this.rootView.findViewById(R.id.textView_all)).setText(id.co.belviria.postmaterial.R.string.all_stock);
         }

         // Created last so every field it may read is already set; the same controller then
         // receives clicks, text changes and item clicks.
         this.presenter = new BuySellController(this);
         this.rootView.findViewById(R.id.textView_all).setOnClickListener(this.presenter);
         this.rootView.findViewById(R.id.button_buySellExecute).setOnClickListener(this.presenter);
         this.rootView.findViewById(R.id.button_buySellClear).setOnClickListener(this.presenter);
         this.rootView.findViewById(R.id.button_buySellCancel).setOnClickListener(this.presenter);
         this.rootView.findViewById(R.id.button_pinOk).setOnClickListener(this.presenter);
         this.rootView.findViewById(R.id.button_pinCancel).setOnClickListener(this.presenter);
         this.rootView.findViewById(R.id.button_cancel).setOnClickListener(this.presenter);
         this.rootView.findViewById(R.id.textView_summary).setOnClickListener(this.presenter);
         this.rootView.findViewById(R.id.textView_orderBook).setOnClickListener(this.presenter);
         if (this.stockNoteText != null) {
            this.stockNoteText.setOnClickListener(this.presenter);
         }

         this.rootView.findViewById(R.id.button_conExe).setOnClickListener(this.presenter);
         this.rootView.findViewById(R.id.button_conCan).setOnClickListener(this.presenter);
         this.loadingLayout.setOnClickListener(this.presenter);
         this.confirmationLayout.setOnClickListener(this.presenter);
         this.settlementRegularButton.setOnClickListener(this.presenter);
         this.settlementCashButton.setOnClickListener(this.presenter);
         this.durationDayButton.setOnClickListener(this.presenter);
         this.durationSessionButton.setOnClickListener(this.presenter);
         this.accountIdText.setOnClickListener(this.presenter);
         this.stockCodeText.setOnClickListener(this.presenter);
         this.tradingAccountText.setOnClickListener(this.presenter);
         // The controller also watches price and volume text, so setText calls from stepPrice,
         // stepVolume and setVolume reach it as well.
         this.volumeInput.addTextChangedListener(this.presenter);
         this.priceInput.addTextChangedListener(this.presenter);
         this.accountList.setOnItemClickListener(this.presenter);
         stockList.setOnItemClickListener(this.presenter);
         this.priceMinButton.setOnClickListener(this.presenter);
         this.pricePlusButton.setOnClickListener(this.presenter);
         this.volumeMinButton.setOnClickListener(this.presenter);
         this.volumePlusButton.setOnClickListener(this.presenter);
         // The confirmation starts hidden so that showConfirmation's GONE check lets it open.
         this.hideConfirmation();
      }
   }

   /**
    * Finds the slot by its tab view id and scrolls to its page; an unknown id, or a call before
    * resetScrollState has filled the slots, does nothing.
    */
   public void scrollToTab(int tabId) {
      int found = -1;
      BuySellFragment.TabSlot[] slots = this.tabSlots;
      int count = slots.length;

      for(int i = 0; i < count; ++i) {
         BuySellFragment.TabSlot slot = slots[i];
         // Slot contentView is filled by resetScrollState, so before that no slot matches.
         if (slot.contentView != null && slot.tabId == tabId) {
            found = slot.index;
            break;
         }
      }

      if (found >= 0) {
         final int targetIndex = found;
         // Posted so the scroll runs after any pending layout that sets the page bounds.
         this.scrollView.post(new Runnable() {
            public void run() {
               BuySellFragment.this.highlightTab(targetIndex);
               if (BuySellFragment.this.tabSlots[targetIndex].contentView != null) {
                  BuySellFragment.this.scrollView.smoothScrollTo(BuySellFragment.this.tabSlots[targetIndex].bounds.left, 0);
               }
            }
         });
      }
   }

   /**
    * Each case turns one button of a pair on and its partner off and stores the id in that pair's
    * field; settlement and duration pairs change independently, and ids that match no case change
    * nothing.
    */
   public void selectOption(int type) {
      switch(type) {
      case R.id.textView_cash:
         // Both buttons keep white text; only the background drawable, on or off, shows which one
         // is chosen.
         this.settlementCashButton.setTextColor(ContextCompat.getColor(this.getActivity(), id.co.belviria.postmaterial.R.color.white));
         this.rootView.findViewById(R.id.linearLayout_backCash).setBackgroundResource(id.co.belviria.postmaterial.R.drawable.button_border_on);
         this.settlementRegularButton.setTextColor(ContextCompat.getColor(this.getActivity(), id.co.belviria.postmaterial.R.color.white));
         this.rootView.findViewById(R.id.linearLayout_backRegular).setBackgroundResource(id.co.belviria.postmaterial.R.drawable.button_border_off);
         this.settlementType = type;
         break;
      case R.id.textView_day:
         this.durationDayButton.setTextColor(ContextCompat.getColor(this.getActivity(), id.co.belviria.postmaterial.R.color.white));
         this.rootView.findViewById(R.id.linearLayout_backDay).setBackgroundResource(id.co.belviria.postmaterial.R.drawable.button_border_on);
         this.durationSessionButton.setTextColor(ContextCompat.getColor(this.getActivity(), id.co.belviria.postmaterial.R.color.white));
         this.rootView.findViewById(R.id.linearLayout_backSession).setBackgroundResource(id.co.belviria.postmaterial.R.drawable.button_border_off);
         this.durationType = type;
         break;
      case R.id.textView_regular:
         this.settlementRegularButton.setTextColor(ContextCompat.getColor(this.getActivity(), id.co.belviria.postmaterial.R.color.white));
         this.rootView.findViewById(R.id.linearLayout_backRegular).setBackgroundResource(id.co.belviria.postmaterial.R.drawable.button_border_on);
         this.settlementCashButton.setTextColor(ContextCompat.getColor(this.getActivity(), id.co.belviria.postmaterial.R.color.white));
         this.rootView.findViewById(R.id.linearLayout_backCash).setBackgroundResource(id.co.belviria.postmaterial.R.drawable.button_border_off);
         this.settlementType = type;
         break;
      case R.id.textView_session:
         this.durationSessionButton.setTextColor(ContextCompat.getColor(this.getActivity(), id.co.belviria.postmaterial.R.color.white));
         this.rootView.findViewById(R.id.linearLayout_backSession).setBackgroundResource(id.co.belviria.postmaterial.R.drawable.button_border_on);
         this.durationDayButton.setTextColor(ContextCompat.getColor(this.getActivity(), id.co.belviria.postmaterial.R.color.white));
         this.rootView.findViewById(R.id.linearLayout_backDay).setBackgroundResource(id.co.belviria.postmaterial.R.drawable.button_border_off);
         this.durationType = type;
      }

   }

   public void setAccountListEnabled(boolean enabled) {
      this.accountList.setEnabled(enabled);
   }

   /**
    * Parses as a double, so decimal text works here although getPriceValue would read it as 0;
    * empty or bad text starts from 0. Steps by 1 and clamps at 0: "" minus gives -1, clamped to 0;
    * "10" plus gives 11.
    */
   public void stepPrice(boolean isIncrement) {
      double currentValue = 0.0D;
      try {
         currentValue = Double.parseDouble(this.priceInput.getText().toString());
      } catch (NumberFormatException e) {
      }

      // Fixed step of 1 whatever the current price.
      currentValue = isIncrement ? currentValue + 1.0D : currentValue - 1.0D;
      if (currentValue < 0.0D) {
         currentValue = 0.0D;
      }

      this.priceInput.setText(FormatUtil.formatValue(NumberSuffixMode.NUMBER_ONLY, currentValue));
   }

   /**
    * Same step and clamp as stepPrice, applied to the volume field: "3" minus gives 2, "0" minus
    * stays 0.
    */
   public void stepVolume(boolean isIncrement) {
      double currentValue = 0.0D;
      try {
         currentValue = Double.parseDouble(this.volumeInput.getText().toString());
      } catch (NumberFormatException e) {
      }

      currentValue = isIncrement ? currentValue + 1.0D : currentValue - 1.0D;
      if (currentValue < 0.0D) {
         currentValue = 0.0D;
      }

      this.volumeInput.setText(FormatUtil.formatValue(NumberSuffixMode.NUMBER_ONLY, currentValue));
   }

   /**
    * Opening first closes the stock code panel so only one panel is open; a call matching the
    * current state does nothing.
    */
   public void togglePinLayout(boolean show) {
      if (stockCodeLayout.getVisibility() == View.VISIBLE && show) {
         this.toggleStockCodeInput(false);
      }

      ValueAnimator anim;
      // Opens from height 0 to pinSlideHeight and moves focus to the PIN only after the animation
      // ends.
      if (this.pinLayout.getVisibility() == View.GONE && show) {
         this.pinLayout.setVisibility(View.VISIBLE);
         anim = MenuHelper.animateHeight(0, this.pinSlideHeight, this.pinLayout);
         anim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
               BuySellFragment.this.accountPinInput.requestFocus();
            }
         });
         anim.start();
      } else if (this.pinLayout.getVisibility() == View.VISIBLE && !show) {
         // The PIN text is wiped at once; the account list and the panel itself are hidden only
         // after the collapse finishes.
         this.accountPinInput.setText("");
         anim = MenuHelper.animateHeight(this.pinLayout.getHeight(), 0, this.pinLayout);
         anim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
               BuySellFragment.this.toggleAccountList(false);
               BuySellFragment.this.pinLayout.setVisibility(View.GONE);
               BuySellFragment.this.accountPinInput.clearFocus();
            }
         });
         anim.start();
      }

   }

   /**
    * Shows the account list by sliding it left by its own width; hiding slides it back to 0 and
    * hides the layout when the slide ends.
    */
   public void toggleAccountList(boolean show) {
      if (show && this.accountListLayout.getVisibility() == View.GONE) {
         int width = this.accountList.getWidth();
         this.accountListLayout.setVisibility(View.VISIBLE);
         // The view's animator keeps its last listener, so it is reset to null here or the hide
         // listener would fire after this show and hide the layout again.
         this.accountList.animate().setListener(null).translationX((float)(-width)).start();
         this.accountPinInput.requestFocus();
      } else if (!show && this.accountListLayout.getVisibility() == View.VISIBLE) {
         this.accountList.animate().translationX(0.0F).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
               BuySellFragment.this.accountListLayout.setVisibility(View.GONE);
               // The trading account label is cleared once the list is gone.
               BuySellFragment.this.tradingAccountText.setText("");
            }
         }).start();
      }

   }

   /**
    * Opening shows the input in place of the code label; closing resolves the typed code, updates
    * the order book, sets settlement and duration and calls the controller. Opening first closes
    * the PIN panel.
    */
   public void toggleStockCodeInput(boolean show) {
      if (this.pinLayout.getVisibility() == View.VISIBLE && show) {
         this.togglePinLayout(false);
      }

      ValueAnimator anim;
      if (this.stockCodeLayout.getVisibility() == View.GONE && show) {
         this.stockCodeLayout.setVisibility(View.VISIBLE);
         anim = MenuHelper.animateHeight(0, this.stockCodeSlideHeight, this.stockCodeLayout);
         anim.start();
         this.stockCodeText.setVisibility(View.GONE);
         // The current code is appended to the input, which closing always empties, so the input
         // starts with the shown code.
         this.stockCodeInput.append(this.stockCodeText.getText());
         this.stockCodeInput.setVisibility(View.VISIBLE);
         this.stockCodeInput.requestFocus();
      } else if (this.stockCodeLayout.getVisibility() == View.VISIBLE && !show) {
         anim = MenuHelper.animateHeight(this.stockCodeLayout.getHeight(), 0, this.stockCodeLayout);
         anim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
               BuySellFragment.this.stockCodeLayout.setVisibility(View.GONE);
            }
         });
         anim.start();
         this.stockCodeText.setVisibility(View.VISIBLE);
         // -1 means the typed text is not in StockData.stockCodes: the order book is left alone
         // and the label keeps its previous code.
         int index = StockData.stockCodes.indexOf(this.stockCodeInput.getText().toString());
         if (index != -1) {
            // The old book is called with false only when a code was shown before.
            if (!this.stockCodeText.getText().toString().equals("")) {
               ServiceRequests.setOrderBook(this.getActivity(), false, this.stockCodeText.getText().toString(), this.isSell ? MenuItemType.SELL : MenuItemType.BUY);
               this.presenter.clearOrders();
               this.refreshOrderBook();
            }

            // Market data comes from the same lookup rule as setOrderBook, so the adapter and a
            // later rebuild agree.
            ReportCategory category = this.settlementType == R.id.textView_cash ? ReportCategory.TN : ReportCategory.RG;
            String stockCode = this.stockCodeInput.getText().toString();
            // Codes ending in "-R" are always looked up as TN.
            Position2 marketData = FormatUtil.findStock(stockCode, stockCode.endsWith("-R") ? ReportCategory.TN : category);
            this.orderBookAdapter.setMarket(marketData);
            // The new code's book is called with true and the current side.
            ServiceRequests.setOrderBook(this.getActivity(), true, this.stockCodeInput.getText().toString(), this.isSell ? MenuItemType.SELL : MenuItemType.BUY);
         }

         // Set before the input is cleared, since the new code is read from the input.
         this.stockCodeText.setText(index == -1 ? this.stockCodeText.getText() : this.stockCodeInput.getText());
         // The strike-through check runs only when StockData.hasSyariahAccount is set; otherwise
         // paint flags are left as they are.
         if (StockData.hasSyariahAccount) {
            // Strikes through codes missing from StockData.shariaCodes.
            if (!StockData.shariaCodes.contains(this.getStockCode())) {
               this.stockCodeText.setPaintFlags(17);
            } else {
               this.stockCodeText.setPaintFlags(this.stockCodeText.getPaintFlags() & -17);
            }
         }

         // Clearing here is what lets the next opening start from the label text alone.
         this.stockCodeInput.setVisibility(View.GONE);
         this.stockCodeInput.setText("");
         this.stockCodeInput.clearFocus();
         // Runs on every close, whether or not the typed code was found.
         this.presenter.submitOrder();
         // Any code containing "-R" forces cash settlement and session duration; all others get
         // regular and day. Note that the market data lookup above only checks the suffix.
         if (this.getStockCode().contains("-R")) {
            this.selectOption(R.id.textView_cash);
            this.selectOption(R.id.textView_session);
         } else {
            this.selectOption(R.id.textView_regular);
            this.selectOption(R.id.textView_day);
         }
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // rootView is built in onCreate(), which must run before this. The listener waits for the first
      // layout with a nonzero width, then removes itself so the tab setup runs only once.
      this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         // Fires on every layout until removed; a width of 0 means the first real layout has not
         // happened yet.
         public void onGlobalLayout() {
            BuySellFragment.this.viewWidth = BuySellFragment.this.rootView.getWidth();
            if (BuySellFragment.this.viewWidth > 0) {
               BuySellFragment.this.resetScrollState();
               // The first page shown, and highlighted, is the order book.
               BuySellFragment.this.scrollToTab(R.id.textView_orderBook);
               BuySellFragment.this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

         }
      });
      return this.rootView;
   }

   /**
    * Shows "number (type)" and swaps the search list to the day-trade subset or to all stocks; the
    * account must not be null.
    */
   public void setAccountInfo(Account a) {
      accountIdText.setText(a.getAccountNumber() + " (" + a.getType() + ")");
      if (a.isDayTrade()) {
         this.searchAdapter.setItems(this.eligibleStocks);
      } else {
         this.searchAdapter.setItems(this.allStocks);
      }

   }

   /**
    * Keeps the account for getSelectedAccount and shows it in the trading account label in the
    * same "number (type)" form.
    */
   public void showSelectedAccount(Account a) {
      this.selectedAccount = a;
      this.tradingAccountText.setText(this.selectedAccount.getAccountNumber() + " (" + this.selectedAccount.getType() + ")");
   }

   /**
    * Setting the input text also runs the search filter; focus moves to price and the stock's
    * notes are fetched in the background.
    */
   public void selectStock(String stockCode) {
      this.stockCodeInput.setText(stockCode);
      this.priceInput.requestFocus();
      this.fetchStockNotes(stockCode);
   }

   /**
    * Each call builds a new adapter over the given list with white text.
    */
   public void setSummaryList(List<Profile> list) {
      this.summaryAdapter = new ConfirmationAdapter(this.getActivity(), list, id.co.belviria.postmaterial.R.color.white);
      ListView listView = (ListView)this.rootView.findViewById(R.id.listView_buySellSummary);
      listView.setAdapter(this.summaryAdapter);
   }

   /**
    * A price of 0 clears the price field; an empty stock code resets the whole form and the
    * controller's pending state, and any other code opens the code panel with that code.
    */
   public void setOrderPrefill(String stock, long price) {
      try {
         if (price == 0L) {
            this.priceInput.setText("");
         } else {
            this.priceInput.setText(String.valueOf(price));
         }

         // "".equals avoids an exception on a null stock, which falls through to the else branch.
         if ("".equals(stock)) {
            this.resetForm();
            this.presenter.resetPending();
         } else {
            this.toggleStockCodeInput(true);
            // Set after opening, because opening appends the old label text to the input; setText
            // then replaces it with the given code.
            this.stockCodeInput.setText(stock);
            this.priceInput.requestFocus();
         }
      } catch (Exception e) {
         // On any failure the form is reset, and an exception from the reset is swallowed too.
         try {
            this.resetForm();
         } catch (Exception ignored) {
         }
      }

   }

   /**
    * Formatted the same way as stepVolume's output, so the controller's text watcher sees the same
    * format.
    */
   public void setVolume(double value) {
      this.volumeInput.setText(FormatUtil.formatValue(NumberSuffixMode.NUMBER_ONLY, value));
   }

   /**
    * Each call builds a new confirmation adapter with black text, which showConfirmation then
    * refreshes.
    */
   public void setConfirmationList(List<Profile> list) {
      this.confirmationAdapter = new ConfirmationAdapter(this.getActivity(), list, id.co.belviria.postmaterial.R.color.black);
      ListView listView = (ListView)this.confirmationLayout.findViewById(R.id.listView_confirmation);
      listView.setAdapter(this.confirmationAdapter);
   }

   /**
    * Rebuilds the order book adapter for the displayed code; the market data uses the same cash or
    * "-R" rule as toggleStockCodeInput.
    */
   public void setOrderBook(List<Trade> buyList, List<Trade> sellList) {
      String stockCode = this.stockCodeText.getText().toString();
      ReportCategory category = this.settlementType == R.id.textView_cash ? ReportCategory.TN : ReportCategory.RG;
      Position2 marketData = FormatUtil.findStock(stockCode, stockCode.endsWith("-R") ? ReportCategory.TN : category);
      // The price field is passed to the adapter along with both trade lists and the market data.
      this.orderBookAdapter = new OrderBookAdapter(this.getActivity(), buyList, sellList, marketData, this.priceInput);
      ListView listView = (ListView)this.orderBookLayout.findViewById(R.id.listView_orderBook);
      listView.setAdapter(this.orderBookAdapter);
   }

   /**
    * The host activity must be a MainActivity; another host would fail the cast.
    */
   public void showAlert(String title, String status) {
      MainActivity activity = (MainActivity)this.getActivity();
      activity.showAlert(title, status);
   }

   /**
    * Queues a request whose JSON body carries the user id, the stock id and the session token, and
    * fills the notes list from the reply.
    */
   private void fetchStockNotes(final String stockId) {
      String endpoint = ApiUrls.getStockNoteUrl();
      // The Volley method constant and the body come from this anonymous subclass; the body is
      // built when Volley calls getBody.
      StringRequest getRequest = new StringRequest(1, endpoint, new Response.Listener<String>() {
         public void onResponse(String response) {
            try {
               final StockIdentifier.StockResponse e = new Gson().fromJson(response, StockIdentifier.StockResponse.class);
               // List and label changes are posted to stockNoteList so they run as one step on
               // that view's queue.
               BuySellFragment.this.stockNoteList.post(new Runnable() {
                  public void run() {
                     BuySellFragment.this.stockNotes.clear();
                     // Board label precedence is main, then development, then acceleration, else
                     // "-". For notes ["a","b"] with mainBoard true the list becomes Board/Main,
                     // then ""/a and ""/b.
                     StockIdentifier boardEntry = new StockIdentifier("Board", e.data.mainBoard ? "Main" : (e.data.devBoard ? "Development" : (e.data.aclBoard ? "Acceleration" : "-")));
                     int notesSize = 0;
                     // The board row is added only when notes is non-null, so a reply without
                     // notes leaves the list empty.
                     if (e.data.notes != null) {
                        BuySellFragment.this.stockNotes.add(boardEntry);
                        String[] notes = e.data.notes;
                        int count = notes.length;

                        for(int i = 0; i < count; ++i) {
                           String item = notes[i];
                           StockIdentifier noteEntry = new StockIdentifier("", item);
                           BuySellFragment.this.stockNotes.add(noteEntry);
                        }

                        notesSize = e.data.notes.length;
                     }

                     BuySellFragment.this.stockNoteAdapter.notifyDataSetChanged();
                     BuySellFragment.this.stockNoteList.invalidateViews();

                     try {
                        // The label turns to "Note!" in the alert color when the stock is on the
                        // acceleration board or has at least one note; otherwise it shows "Note"
                        // in the default color.
                        if (!e.data.aclBoard && notesSize <= 0) {
                           BuySellFragment.this.stockNoteText.setText("Note");
                           BuySellFragment.this.stockNoteText.setTextColor(-1);
                        } else {
                           BuySellFragment.this.stockNoteText.setText("Note!");
                           BuySellFragment.this.stockNoteText.setTextColor(-256);
                        }
                     } catch (Exception ignored) {
                     }

                  }
               });
            } catch (Exception ex) {
               // A reply that Gson cannot parse is only logged, and the current notes stay as they
               // are.
               Log.w("Notice", "Erro Json " + ex.getMessage());
            }

         }
      }, new Response.ErrorListener() {
         // Network errors are dropped, leaving the previous notes and label in place.
         public void onErrorResponse(VolleyError error) {
         }
      }) {
         // Read at send time, so the token is the one in StockData.loginSession at that moment.
         public byte[] getBody() {
            JsonPayload payload = new JsonPayload();
            payload.userId = StockData.userId;
            payload.stockId = stockId;
            payload.token = StockData.loginSession.getToken();
            return payload.toJson().getBytes();
         }

         public String getBodyContentType() {
            return "application/json";
         }
      };
      // Sent through the app's shared RequestManager queue for this activity.
      RequestManager.getInstance(this.getActivity()).addToRequestQueue(getRequest);
   }

   /**
    * One scrolling page: its tab view id, page view, rectangle within the scroll content,
    * highlight view and position in tabSlots.
    */
   private static class TabSlot {

      private int tabId;
      private View contentView;
      private Rect bounds;
      private View backgroundView;
      private int index;

   }

}
