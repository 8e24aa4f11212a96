/*
 * Keeps a list of notices that is fed by local broadcasts, not by the base adapter's own list. A
 * receiver registered in the constructor parses a JSON array string into PushMessage objects. It
 * then posts a ReloadTask to the activity's UI thread, which swaps in the new notices array and
 * redraws. getCount, getItem and getView all read that array. Each message's priority picks one of
 * two row layouts. release() unregisters the receiver and should be called when the adapter is
 * discarded.
 */
package app.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.common.FeedConfig;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.cloudmessaging.PushMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeAdapter2 extends ArrayAdapter<PushMessage> {
	/**
	 * Stays null until the first reload arrives. getCount reports 0 while it is null.
	 */
	PushMessage[] notices = null;
	BroadcastReceiver receiver;

	/**
	 * Runs on the UI thread, so the array is replaced and the list notified on the same thread
	 * that reads it in getView.
	 */
	private class ReloadTask implements Runnable {
		ArrayList<PushMessage> items;
		
		public ReloadTask(ArrayList<PushMessage> items) {
			this.items = items;
		}
		@Override
		public void run() {
			notices = items.toArray(new PushMessage[items.size()]);
			notifyDataSetChanged();
		}
		
	}
	public NoticeAdapter2(final FragmentActivity ctx, Context context, int resource) {
		super(context, resource);
		
		// Register until release() and reload the list whenever this event arrives
		IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_notice");
		filter.addCategory("id.co.belviria.postmaterial.show_reload");
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String msg = intent.getStringExtra(FeedConfig.MessageField.STRING.toString());
				// Only intents that carry the reload category are parsed. Other intents are
				// ignored.
				if(intent.getCategories().contains("id.co.belviria.postmaterial.show_reload")) {
					msg = intent.getStringExtra(FeedConfig.MessageField.STRING.toString());
					// Parse data to JSON then to PushMessage, and land in ArrayList
					JSONArray data;
					ArrayList<PushMessage> items = new ArrayList<PushMessage>();
					try {
						data = new JSONArray(msg);
						for(int i = 0; i < data.length(); i++) {
							JSONObject object = data.getJSONObject(i);
							PushMessage push = new PushMessage();
							// The JSON keys are stored across fields: "title" goes to id,
							// "message" to title, and "msgtype" to body. getView and the switch
							// below read them under these field names.
							push.setId(object.getString("title"));
							push.setTitle(object.getString("message"));
							push.setBody(object.getString("msgtype"));
							// The two dates are optional. A missing key throws inside this inner
							// try, which leaves the dates unset but still keeps the notice.
							try {
								push.setSentDate(object.getString("triggerTime"));
								push.setReceivedDate(object.getString("fireTime")); }
							catch(Exception e) {}
							
							// Price alerts get their own view type
							switch(push.getBody()) {
							case "STOCKPRICE":
								push.setPriority(1);
								break;
							default: push.setPriority(0);
							}
							
							items.add(push);
						}
						ctx.runOnUiThread(new ReloadTask(items));
					} catch (JSONException e) {
						e.printStackTrace();
					} catch(Exception e) {
						
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
	}

	/**
	 * Uses the same context as the constructor, so the receiver registered there is the one
	 * removed.
	 */
	public void release() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
	}
	@Override
	public int getCount() {
		if(notices==null) return 0;
		return notices.length;
	}

	@Override
	public PushMessage getItem(int position) {
		return notices[position];
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types, matching priorities 0 and 1 from the receiver.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// A position past the array gives -1, which Adapter treats as IGNORE_ITEM_VIEW_TYPE.
		PushMessage msg = position < notices.length ? notices[position]: null;
		return msg == null ? -1 : msg.getPriority();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because recycling is split by view type, a non-null convertView already has the layout
		// for this message's priority. Price-alert rows show id and title, and other rows show
		// title only.
		PushMessage msg = position < notices.length ? notices[position]: null;
		// Rows are inflated only when no convertView is passed in; every row is filled.
		if(msg != null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if(msg.getPriority() == 1) {
				if(convertView == null)
					convertView = inflater.inflate(R.layout.adapter_notice_inbox_line_price_alert, null);
				TextView textName = (TextView) convertView.findViewById(R.id.notice_inbox_line_title);
				TextView textMessage = (TextView) convertView.findViewById(R.id.notice_inbox_line_message);
				if(textName != null)
					textName.setText(msg.getId());
				if(textMessage != null)
					textMessage.setText(msg.getTitle());
			} else {
				if(convertView == null)
					convertView = inflater.inflate(R.layout.adapter_notice_inbox_line_private, null);
				TextView textMessage = (TextView) convertView.findViewById(R.id.notice_inbox_line_message);
				if(textMessage != null)
					textMessage.setText(msg.getTitle());
			}
		}
		return convertView;
	}

}
