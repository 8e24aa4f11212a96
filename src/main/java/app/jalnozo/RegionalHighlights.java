/*
 * Subscribes the service to regional index updates while a RegionalIndexFragment is shown and
 * passes each REGIONAL_INDEX event from the local broadcast channel to that fragment. The
 * constructor turns the subscription on and registers the receiver. unregister reverses both, so
 * each construction needs one matching unregister call.
 */
package app.jalnozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.model.Summary;
import app.quavania.RegionalIndexFragment;

import id.co.belviria.postmaterial.connection.ServiceRequests;

public class RegionalHighlights {

	private RegionalIndexFragment presenter;

	public RegionalHighlights(RegionalIndexFragment presenter) {
		this.presenter = presenter;
		ServiceRequests.setRegionalIndex(presenter.getActivity(), true);
		IntentFilter intentFilter = new IntentFilter("id.co.belviria.postmaterial.action_highlights");
		intentFilter.addCategory("id.co.belviria.postmaterial.category_broadcast");
		LocalBroadcastManager.getInstance(presenter.getActivity()).registerReceiver(regionalReceiver, intentFilter);
	}

	public void unregister() {
		ServiceRequests.setRegionalIndex(presenter.getActivity(), false);
		LocalBroadcastManager.getInstance(presenter.getActivity()).unregisterReceiver(regionalReceiver);
	}

	private BroadcastReceiver regionalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other event types on the shared highlights action fall through the switch unhandled.
			Object headerField = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
			if (headerField != null && headerField instanceof FeedConfig.EventType) {
				switch ((FeedConfig.EventType) headerField) {
					case REGIONAL_INDEX:
						// The content extra is cast to Summary without a check, so any sender of
						// this event type must put a Summary there.
						presenter.addRegionalIndex((Summary) intent.getSerializableExtra(FeedConfig.MessageField.CONTENT.toString()));
						break;
				}
			}
		}
	};
}
