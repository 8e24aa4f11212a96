/*
 * Keeps a BoardFragment's quote board in step with local index events and stores which columns the
 * board shows. The broadcast receiver only marks an update as pending. A background thread checks
 * that mark once a second and posts one refresh to the UI thread, so a burst of events costs a
 * single redraw. Clicks on the board's views map to quote selection and to the settings panel.
 * destroy stops both the thread and the receiver, and must be called once the fragment is torn
 * down.
 */
package app.jalnozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;

import app.quavania.BoardFragment;

import id.co.belviria.postmaterial.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IndexUpdater implements View.OnClickListener {

	private BoardFragment presenter;
	/**
	 * Written by the receiver and read by the polling thread, hence volatile.
	 */
	private volatile boolean indexUpdatePending;
	/**
	 * Loop condition for the polling thread; destroy clears it.
	 */
	private boolean running;
	private Thread updateThread;
	private SharedPreferences prefs;

	public IndexUpdater(BoardFragment presenter) {
		this.presenter = presenter;
		StockData.showRatios = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.presenter.getActivity());
		running = true;
		startUpdateThread();
		IntentFilter intentFilter = new IntentFilter("id.co.belviria.postmaterial.action_highlights");
		intentFilter.addCategory("id.co.belviria.postmaterial.category_broadcast");
		LocalBroadcastManager.getInstance(this.presenter.getActivity()).registerReceiver(localIndexReceiver, intentFilter);
	}

	private BroadcastReceiver localIndexReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Object headerField = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
			if (headerField != null && headerField instanceof FeedConfig.EventType) {
				switch ((FeedConfig.EventType) headerField) {
					case LOCAL_INDEX:
						// Several events within one polling interval collapse into this one flag.
						indexUpdatePending = true;
						break;
				}
			}
		}
	};

	@Override
	public void onClick(View target) {
		switch (target.getId()) {
			case R.id.textView_quoteCode:
				// The code label clears the selection with -1; the seven quote labels below select
				// indices 0 to 6.
				presenter.selectQuote(-1);
				break;
			case R.id.imageView_tabSetting:
				presenter.toggleSettings(true);
				break;
			case R.id.view_cover:
				presenter.toggleSettings(false);
				break;
			case R.id.textView_quote1:
				presenter.selectQuote(0);
				break;
			case R.id.textView_quote2:
				presenter.selectQuote(1);
				break;
			case R.id.textView_quote3:
				presenter.selectQuote(2);
				break;
			case R.id.textView_quote4:
				presenter.selectQuote(3);
				break;
			case R.id.textView_quote5:
				presenter.selectQuote(4);
				break;
			case R.id.textView_quote6:
				presenter.selectQuote(5);
				break;
			case R.id.textView_quote7:
				presenter.selectQuote(6);
				break;
		}
	}

	// Polls once per second and refreshes the quotes on the UI thread when a local index update arrived.
	private void startUpdateThread() {
		// Prevents a second poller from starting while one is still alive.
		if (updateThread == null || !updateThread.isAlive()) {
			updateThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (running) {
						try {
							Thread.sleep(1000);
							if (indexUpdatePending) {
								// Cleared before the refresh is posted, so a later event is kept for the next pass.
								indexUpdatePending = false;
								if (presenter != null && presenter.getActivity() != null)
									presenter.getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											presenter.refreshQuotes();
										}
									});
							}
						} catch (InterruptedException e) {
							Log.e("Local Index Update", "Thread Interrupted");
							break;
						}
					}
					Log.e("Local Index Update", "Local Index Update Ended");
				}
			});
			updateThread.start();
		}
	}

	public void destroy() {
		running = false;
		// Interrupting wakes the thread from its sleep, so the loop ends now rather than after up
		// to one second.
		updateThread.interrupt();
		LocalBroadcastManager.getInstance(presenter.getActivity()).unregisterReceiver(localIndexReceiver);
	}

	public void saveIndices(List<String> indices) {
		// Every entry is followed by a colon, so [Last, Chg] is stored as Last:Chg: and the split
		// in loadIndices drops the trailing empty piece.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < indices.size(); i++) {
			builder.append(indices.get(i)).append(":");
		}
		prefs.edit().putString(FeedConfig.ScreenField.INDICES_FIELD.toString(), builder.toString()).apply();
	}

	public List<String> loadIndices() {
		List<String> indices = new ArrayList<>();
		// The default applies only when nothing was saved: six columns in landscape, three in
		// portrait. A saved empty string, which an empty list produces, yields an empty list
		// rather than the default.
		String def = FormatUtil.isLandscape() ? "Last:Chg:Chg (%):Prev:Vol:Val" : "Last:Chg:Chg (%)";
		String result = prefs.getString(FeedConfig.ScreenField.INDICES_FIELD.toString(), def);
		if (!result.equals("")) Collections.addAll(indices, result.split(":"));
		return indices;
	}
}
