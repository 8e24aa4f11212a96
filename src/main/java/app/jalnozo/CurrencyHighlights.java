/*
 * Subscribes the service to currency updates for the life of a CurrencyFragment and forwards each
 * CURRENCY event from the local broadcast channel to that fragment. The constructor turns the
 * subscription on and registers the receiver. unregister reverses both, so every construction
 * needs one matching unregister call.
 */
package app.jalnozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.model.Item;
import app.quavania.CurrencyFragment;

import id.co.belviria.postmaterial.connection.ServiceRequests;

public class CurrencyHighlights {

	private CurrencyFragment presenter;

	public CurrencyHighlights(CurrencyFragment presenter) {
		this.presenter = presenter;
		ServiceRequests.setCurrency(presenter.getActivity(), true);
		IntentFilter intentFilter = new IntentFilter("id.co.belviria.postmaterial.action_highlights");
		intentFilter.addCategory("id.co.belviria.postmaterial.category_broadcast");
		// The receiver field is initialised before the constructor body runs, so it is already set
		// when it is registered here.
		LocalBroadcastManager.getInstance(presenter.getActivity()).registerReceiver(highlightReceiver, intentFilter);
	}

	public void unregister() {
		ServiceRequests.setCurrency(presenter.getActivity(), false);
		LocalBroadcastManager.getInstance(presenter.getActivity()).unregisterReceiver(highlightReceiver);
	}

	private BroadcastReceiver highlightReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other event types share this highlights action and fall through the switch
			// untouched; only CURRENCY reaches the presenter.
			Object headerField = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
			if (headerField != null && headerField instanceof FeedConfig.EventType) {
				switch ((FeedConfig.EventType) headerField) {
					case CURRENCY:
						presenter.updateCurrency((Item) intent.getSerializableExtra(FeedConfig.MessageField.CONTENT.toString()));
						break;
				}
			}
		}
	};

}
