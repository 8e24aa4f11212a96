/*
 * Shows one push message in detail. A local receiver waits for a show_message broadcast whose
 * POXID extra names a Handle, takes the PushMessage payload from that handle, fills four text
 * views and then unregisters the handle. NoticeInboxFragment registers such handles when an inbox
 * row is tapped. The receiver exists only between onCreateView and onDestroyView.
 */
package app.stock.board;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.Handle;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.cloudmessaging.PushMessage;

import app.common.FeedConfig.MessageField;

public class NoticeDetailFragment extends Fragment {
    View rootView;
    BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate( R.layout.fragment_notice_inbox_detail, container, false);
        IntentFilter filter = new IntentFilter();
        filter.addAction( "id.co.belviria.postmaterial.action_notice" );
        // Matching needs the action, and any category the intent carries must be this one.
        filter.addCategory( "id.co.belviria.postmaterial.show_message" );

         // A new receiver is built on every onCreateView, so each view instance gets its own
         // receiver.
         receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    String handleId =  intent.getStringExtra( MessageField.POXID.toString() );
                    // If the POXID extra is missing, or no handle has that id, the broadcast is
                    // ignored without any message.
                    if ( handleId != null ) {
                        Handle h = Handle.find( handleId );
                        if ( h != null ) {
                            // The cast expects a PushMessage payload, which is what
                            // NoticeInboxFragment registers. Any other type throws
                            // ClassCastException, and the catch below reports it through
                            // MainActivity.showNotice.
                            PushMessage msg = (PushMessage) h.getPayload();

                            NoticeDetailFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    TextView title = (TextView) rootView.findViewById( R.id.notice_inbox_detail_title );
                                    TextView body = (TextView) rootView.findViewById( R.id.notice_inbox_detail_body );
                                    TextView sentDate = (TextView) rootView.findViewById( R.id.notice_inbox_detail_triggerdate );
                                    TextView receivedDate = (TextView) rootView.findViewById( R.id.notice_inbox_detail_firedate );

                                    title.setText( msg.getId() );
                                    body.setText( msg.getTitle() );
                                    sentDate.setText( msg.getSentDate() );
                                    receivedDate.setText( msg.getReceivedDate() );

                                }
                            });

                            // The Runnable holds msg in a captured local, so releasing the handle
                            // here does not change the text that is shown.
                            h.unregister();
                        }
                    }
                } catch ( Exception e ) {
                    MainActivity.showNotice("Notice", e.getMessage());
                }


            }
        };
        LocalBroadcastManager.getInstance( getContext() ).registerReceiver( receiver, filter );

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The null check and the reset make a second call do nothing.
        if ( receiver != null ) {
            LocalBroadcastManager.getInstance( getContext() ).unregisterReceiver( receiver );
            receiver = null;
        }
        super.onDestroyView();
    }
}
