/*
 * Shows the push-message inbox in a list backed by NoticeAdapter2 and starts an inbox fetch each
 * time the view is created. Tapping a row wraps that PushMessage in a newly registered Handle. It
 * then broadcasts the handle id under POXID with category gopage_notice_detail, and
 * NoticeDetailFragment later resolves that same id with Handle.find. The adapter is released when
 * the view is destroyed.
 */
package app.stock.board;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.NoticeAdapter2;
import app.model.Handle;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.cloudmessaging.CloudBot;
import id.co.belviria.postmaterial.connection.cloudmessaging.PushMessage;

import app.common.FeedConfig.MessageField;

public class NoticeInboxFragment extends Fragment {

    private NoticeAdapter2 adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter( "id.co.belviria.postmaterial.action_notice" );
        filter.addCategory( "id.co.belviria.postmaterial.show_reload" );

        View rootView = inflater.inflate( R.layout.fragment_notice_inbox, container, false );
        ListView list = (ListView) rootView.findViewById( R.id.notice_inbox_table );
        // A new adapter is built for each view; it receives both the activity and the context.
        adapter = new NoticeAdapter2( getActivity(), getContext(), R.layout.adapter_notice_inbox_line );
        list.setAdapter( adapter );

        list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                try {
                    PushMessage msg = adapter.getItem(position);

                    // Only the handle id travels in the intent. The message stays with the
                    // registered Handle until NoticeDetailFragment unregisters it.
                    Handle h = new Handle();
                    h.register( msg );
                    Intent i = new Intent( "id.co.belviria.postmaterial.action_notice" );
                    i.addCategory( "id.co.belviria.postmaterial.gopage_notice_detail" );
                    i.putExtra( MessageField.POXID.toString(), h.getId() );
                    LocalBroadcastManager.getInstance( getContext() ).sendBroadcast(i);
                } catch( Exception e ) {
                    // Any failure, for example from getItem or register, is shown through
                    // MainActivity.showNotice and goes no further.
                    MainActivity.showNotice("Notice", e.getMessage() );
                }
            }
        });

        CloudBot.fetchInbox( getContext() );

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null)
            adapter.release();
        super.onDestroyView();
    }
}
