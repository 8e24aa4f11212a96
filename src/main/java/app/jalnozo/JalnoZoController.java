/*
 * Drives the JalnoZo watch-list screen. It loads the user's stock codes from the server,
 * subscribes each one to live updates, and keeps an order book and a trade book for the stock the
 * user taps. A local broadcast receiver routes incoming events: watch updates refresh a grid cell
 * from a worker thread, while order and trade packets are decoded and merged into lists the
 * fragment displays. Fixed lists and the saved preference serve as fallbacks when loading fails,
 * and edited lists are posted back under the JALNOZO workspace.
 */
package app.jalnozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.common.RequestManager;
import app.model.PriceRecord;
import app.model.Position2;
import app.model.Trade;
import app.quavania.JalnoZoFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.JsonPayload;
import id.co.belviria.postmaterial.connection.ServiceRequests;
import id.co.belviria.postmaterial.connection.StockListUrls;
import id.co.belviria.postmaterial.connection.codec.PacketDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JalnoZoController implements View.OnClickListener, AdapterView.OnItemClickListener {

	private JalnoZoFragment view;
	/**
	 * Position records for the codes in stockCodes, shown in the grid; updateStock finds an entry
	 * by the index of its code in stockCodes.
	 */
	private List<Position2> stocks = new ArrayList<>();
	/**
	 * Replaced outright by loadPreferences; otherwise cleared and refilled by setStockCodes.
	 */
	private List<String> stockCodes = new ArrayList<>();
	private List<Trade> orders = new ArrayList<>();
	private List<Trade> openOrders = new ArrayList<>();
	private List<PriceRecord> trades = new ArrayList<>();

	private SharedPreferences prefs;
	/**
	 * Stock whose order and trade books are subscribed; null until the first grid tap and after
	 * resetSelection.
	 */
	private Position2 selectedStock;

	public JalnoZoController(JalnoZoFragment view) {
		this.view = view;
		StockData.showGrowth = true;
		// The fetch is asynchronous, so the grid fills only when the response or the error
		// arrives.
		fetchJalnoZo(this.view.getContext());
		// The fragment keeps these three list references, so they are only cleared and refilled in
		// place, never reassigned.
		this.view.setOrderBookData(orders, openOrders, trades);
		IntentFilter intentFilter = new IntentFilter("id.co.belviria.postmaterial.action_highlights");
		intentFilter.addAction("id.co.belviria.postmaterial.action_complete_book");
		intentFilter.addCategory("id.co.belviria.postmaterial.category_broadcast");
		LocalBroadcastManager.getInstance(this.view.getActivity()).registerReceiver(quoteReceiver, intentFilter);
	}

	@Override
	public void onClick(View target) {
		switch (target.getId()) {
			case R.id.imageView_tabSetting:
				view.setSearchVisible(true);
				break;
			case R.id.button_close:
				view.toggleOrderBook(false, -1);
				break;
			case R.id.view_cover:
				view.setSearchVisible(false);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.gridView_jalnoZo) {
			Position2 positionStock = stocks.get(position);
			// The tapped grid entry is looked up again by its code in the RG category, so the book
			// and detail views get the current record.
			positionStock = FormatUtil.findStock(positionStock.getSecurityCode(), FeedConfig.ReportCategory.RG);
			if (positionStock != null) {
				try {
					// Switching stocks clears the books and unsubscribes the old code before
					// subscribing the new one, so records for the previous stock don't mix into
					// the lists. Tapping the stock that is already selected changes nothing here.
					if (!selectedStock.getSecurityCode().equals(positionStock.getSecurityCode())) {
						clearLists();
						ServiceRequests.setOrderBook(this.view.getActivity(), false, selectedStock.getSecurityCode(), FeedConfig.MenuItemType.STOCK_WATCH);
						ServiceRequests.setTradeBook(this.view.getActivity(), false, selectedStock.getSecurityCode(), FeedConfig.MenuItemType.STOCK_WATCH);
						ServiceRequests.setOrderBook(this.view.getActivity(), true, positionStock.getSecurityCode(), FeedConfig.MenuItemType.STOCK_WATCH);
						ServiceRequests.setTradeBook(this.view.getActivity(), true, positionStock.getSecurityCode(), FeedConfig.MenuItemType.STOCK_WATCH);
						this.view.updateStock(positionStock);
						selectedStock = positionStock;
					}
				} catch (NullPointerException npe) {
					// No stock selected yet: only subscribe to the new one
					ServiceRequests.setOrderBook(this.view.getActivity(), true, positionStock.getSecurityCode(), FeedConfig.MenuItemType.STOCK_WATCH);
					ServiceRequests.setTradeBook(this.view.getActivity(), true, positionStock.getSecurityCode(), FeedConfig.MenuItemType.STOCK_WATCH);
					this.view.updateStock(positionStock);
					selectedStock = positionStock;
				}
			}
			// These run on every grid tap, whether or not the selection changed.
			this.view.refreshOrderBook();
			this.view.refreshTradeBook();
			this.view.showStockDetail(positionStock);
			this.view.toggleOrderBook(true, position);
		}
	}

	private void refreshStockList(final List<String> codes) {
		// Posted to the UI thread so that lists bound to views change only there.
		view.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setStockCodes(codes);
				view.loadStockList(stockCodes);
				view.updateWatchList(stocks);
				view.refreshWatchList();
			}
		});

	}

	private void clearLists() {
		orders.clear();
		openOrders.clear();
		trades.clear();
	}

	private void loadPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(view.getActivity());
		stockCodes = getStockCodes();
	}

	private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles both the highlights action and the complete-book action registered above;
			// events are told apart by the header extra, not by the action.
			Object headerField = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
			if (headerField != null && headerField instanceof FeedConfig.EventType) {
				switch ((FeedConfig.EventType) headerField) {
					case STOCK_WATCH:
						updateStock(intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString()));
						break;
					case STOCK_QUOTE:
						MainActivity.showNotice("Notice", "Stock Watch");
						break;
					case ORDER_BOOK:
						handleOrderBook(intent);
						break;
					case TRADE_BOOK:
						PriceRecord trade = PacketDecoder.parseSmallRecord(intent.getByteArrayExtra(FeedConfig.MessageField.CONTENT.toString()));
						// A trade is merged only when its name and kind match the selected stock's
						// code and class. Others, and packets the decoder returns as null, are
						// dropped without a refresh.
						if (trade != null &&
						    selectedStock != null &&
						    trade.getName().equals(selectedStock.getSecurityCode()) &&
						    trade.getKind() == selectedStock.getSecurityClass()) {
							mergeTrade(trade);
							view.refreshTradeBook();
						}
						break;
				}
			}
		}
	};

	public void unregister() {
		// Reverses the flag set in the constructor and stops event delivery to this controller.
		StockData.showGrowth = false;
		LocalBroadcastManager.getInstance(view.getActivity()).unregisterReceiver(quoteReceiver);
	}

	public void resetSelection() {
		if (selectedStock != null) {
			ServiceRequests.setOrderBook(view.getActivity(), false, selectedStock.getSecurityCode(), FeedConfig.MenuItemType.STOCK_WATCH);
			ServiceRequests.setTradeBook(view.getActivity(), false, selectedStock.getSecurityCode(), FeedConfig.MenuItemType.STOCK_WATCH);
		}
		// Cleared even when nothing was selected, so this method can be called at any time.
		selectedStock = null;
		clearLists();
	}

	public void updateJalnoZo(List<String> jalnoZo) {
		if (jalnoZo != null) postJalnoZo(view.getContext(), jalnoZo);
	}

	private void postJalnoZo(final Context context, final List<String> codes) {
		// An empty list sends nothing, which also keeps codes.get(0) in the path for older devices
		// from failing.
		if (!codes.isEmpty()) {
			String url = StockListUrls.getSaveStockListUrl();
			StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					JsonPayload payload = new Gson().fromJson(response, JsonPayload.class);
					String stockListJsonStr = payload.stockList;
					if (stockListJsonStr != null) {
						String cleanCitiesStringArray[] = stockListJsonStr.split(",");
						List<String> codes = new ArrayList<>();
						for (String str : cleanCitiesStringArray) {
							if (!str.isEmpty()) codes.add(str);
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed save is logged and, when the host is MainActivity, reported to the
					// user; the local list is left as it was.
					if (error != null) {
						FormatUtil.logError("SW Save", String.valueOf(error.getMessage()));
					}
					if (view.getActivity() instanceof MainActivity)
						((MainActivity) view.getActivity()).showAlert("Notice", "Stock Watch list was not saved");
				}
			}) {
				@Override
				public byte[] getBody() {
					JsonPayload payload = new JsonPayload();
					payload.userId = StockData.userId;
					payload.workSpace = "JALNOZO";
					payload.token = StockData.loginSession.getToken();
					// String.join needs API 26. Older devices build the same comma-separated
					// string by hand, so [A, B, C] becomes A,B,C either way.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						payload.stockList = String.join(",", codes);
					else {
						StringBuilder builder = new StringBuilder(codes.get(0));
						for (int i = 1; i < codes.size(); i++) {
							builder.append("," + codes.get(i));
						}
						payload.stockList = builder.toString();
					}
					return payload.toJson().getBytes();
				}

				@Override
				public String getBodyContentType() {
					return "application/json";
				}
			};
			RequestManager.getInstance(context).addToRequestQueue(request);
		}
	}

	private void fetchJalnoZo(final Context context) {
		String url = StockListUrls.getStockListUrl();
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JsonPayload payload = new Gson().fromJson(response, JsonPayload.class);
				String stockListStr = payload.stockList;
				// Stays null only when the payload has no stockList, because every branch below
				// leaves it non-empty. The preference fallback at the end therefore runs just in
				// that case.
				String cleanCitiesStringArray[] = null;
				if (stockListStr != null) {
					cleanCitiesStringArray = stockListStr.split(",");
					List<String> codes = new ArrayList<>();
					for (String str : cleanCitiesStringArray) {
						if (!str.isEmpty()) codes.add(str);
					}
					// A list with only empty entries, such as a lone comma that splits to nothing,
					// falls back to the fixed six-code default rather than the saved one.
					if (!codes.isEmpty())
						refreshStockList(codes);
					else {
						cleanCitiesStringArray = "AALI:ASII:BBRI:BBCA:PANS:UNVR".split(":");
						List<String> codeList = new ArrayList<>();
						for (String s : cleanCitiesStringArray) {
							codeList.add(s);
						}
						refreshStockList(codeList);
					}
				}
				// Nothing usable from the server: fall back to the saved stock list
				if (cleanCitiesStringArray == null || cleanCitiesStringArray.length == 0) {
					loadPreferences();
					refreshStockList(new ArrayList<>(stockCodes));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				List<String> codes = new ArrayList<>();
				codes.add("JSMR");
				codes.add("SMGR");
				codes.add("ASII");
				refreshStockList(codes);
				if (error != null) error.getCause();
			}
		}) {
			@Override
			public byte[] getBody() {
				JsonPayload payload = new JsonPayload();
				payload.userId = StockData.userId;
				payload.workSpace = "JALNOZO";
				payload.token = StockData.loginSession.getToken();
				return payload.toJson().getBytes();
			}

			@Override
			public String getBodyContentType() {
				return "application/json";
			}
		};
		RequestManager.getInstance(context).addToRequestQueue(request);
	}

	public void setStockCodes(List<String> stockCodes) {
		// Clears first and then copies in place, so the argument must not be this.stockCodes
		// itself; the preference fallback passes a copy.
		this.stockCodes.clear();
		this.stockCodes.addAll(stockCodes);
		stocks.clear();
		stocks.addAll(FormatUtil.findStocksByType(this.stockCodes));
		for (String code : stockCodes) {
			// Subscribes every code in the new list to single-stock updates.
			ServiceRequests.setSingleStock(view.getActivity(), code, true);
		}
	}

	private void updateStock(String code) {
		// Ignores empty codes and codes that are not on the current watch list. If the code is the
		// selected stock, its detail panel is redrawn at once, before the grid cell.
		if (code != null && code.length() > 0 && stockCodes.contains(code)) {
			if (selectedStock != null) {
				if (selectedStock.getSecurityCode().equals(code)) view.showStockDetail(selectedStock);
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Position2 update;
						// Codes containing -R are looked up in the TN category; all others are
						// looked up in RG.
						FeedConfig.ReportCategory category = code.contains("-R") ? FeedConfig.ReportCategory.TN : FeedConfig.ReportCategory.RG;
						update = FormatUtil.findStock(code, category);
						// Relies on stocks and stockCodes sharing index order. When they don't
						// line up, the IndexOutOfBoundsException is caught below and only logged.
						stocks.get(stockCodes.indexOf(code)).updateFrom(update);
						view.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									view.blinkStock(stockCodes.indexOf(code));
								} catch (ArrayIndexOutOfBoundsException ioobe) {
									FormatUtil.placeholder("IndexOutOfBound", ioobe.getMessage());
								}
							}
						});
					} catch (NullPointerException npe) {
						// A NullPointerException here, for example from getActivity after the
						// fragment has detached, is logged and the update is dropped.
						FormatUtil.placeholder("SW Update", "fragment died");
					} catch (IndexOutOfBoundsException ioobe) {
						FormatUtil.placeholder("IndexOutOfBound", ioobe.getMessage() + "\nCode and Stock Mismatch");
					}
				}
			}).start();
		}
	}

	private void handleOrderBook(Intent intent) {
		byte[] binary = intent.getByteArrayExtra(FeedConfig.MessageField.CONTENT.toString());
		if (binary != null) {
			Trade order = PacketDecoder.parseTypedRecord(binary);
			if (order != null &&
			    selectedStock != null &&
			    order.getMarket().equals(selectedStock.getSecurityCode()) &&
			    order.getKind() == selectedStock.getSecurityClass()) {
				// Records with the symbol OO go to the open-order list; all others go to the order
				// list.
				if (order.getSymbol().equals("OO"))
					mergeOrder(openOrders, order);
				else mergeOrder(orders, order);
			}
			// Refreshed for every decoded packet, whether it matched the selection or not.
			view.refreshOrderBook();
		}
	}

	// Updates the matching entry, drops it when emptied, or appends a new non-empty entry.
	private void mergeOrder(List<Trade> book, Trade order) {
		boolean found = false;
		for (int i = 0; i < book.size(); i++) {
			Trade x = book.get(i);
			// Entries are matched on getOpenInterest. For example, an incoming record with the
			// same value and a lot size or total volume of 0 removes the entry. One with volume 10
			// updates the entry in place. A record with a new value and volume 10 is appended.
			if (x.getOpenInterest() != order.getOpenInterest()) continue;
			if (order.getLotSize() == 0 || order.getTotalVolume() == 0)
				book.remove(i);
			else x.update(order);
			found = true;
			// Stopping after the first match means the index shift caused by remove never skips an
			// element.
			break;
		}
		if (order.getTotalVolume() != 0 && !found)
			book.add(order);
	}

	private void mergeTrade(PriceRecord trade) {
		boolean updated = false;
		for (PriceRecord x : trades) {
			if (x.updateIfSameKey(trade)) {
				updated = true;
				break;
			}
		}
		// A trade with no entry of the same key is appended, so new keys keep their arrival order.
		if (!updated) trades.add(trade);
	}

	public List<String> getStockCodes() {
		List<String> codes = new ArrayList<>();
		// Colon-separated like the saved indices. A stored empty string yields an empty list; a
		// missing key yields the six-code default.
		String result = prefs.getString(FeedConfig.ScreenField.STOCK_WATCH.toString(), "AALI:ASII:BBRI:BBCA:PANS:UNVR");
		if (!result.equals("")) codes.addAll(Arrays.asList(result.split(":")));
		return codes;
	}

}
