/*
 * Runs the notice list screen. It fetches the list through CloudBot, shows it in a ListView
 * through a NoticeAdapter, and reacts to local broadcasts that reload the list, refetch it, report
 * a selection change or ask to confirm a delete. The toolbar buttons change no state here; they
 * only send action_notice broadcasts for adding an entry or opening the inbox. A confirmed delete
 * goes out as a DELETE NoticeRequest. One receiver instance serves the fragment's whole life: it
 * is registered in each onCreateView and unregistered in onDestroyView.
 */
package app.stock.board;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.NoticeAdapter;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.cloudmessaging.CloudBot;
import id.co.belviria.postmaterial.connection.cloudmessaging.NoticeRequest;
import id.co.belviria.postmaterial.connection.cloudmessaging.StockNotice;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.FeedConfig.MessageField;
import app.common.StockData;

public class NoticeFragment extends Fragment {
        SwipeRefreshLayout refreshLayout = null;
        /**
         * Array copy of the last list given to showNotices, which is also passed to the
         * NoticeAdapter built from it.
         */
        StockNotice []notices;
        NoticeAdapter noticeAdapter;
        Button addNoticeButton;
        View rootView = null;
    /**
     * Created once with the fragment, so the same instance is registered again whenever the view
     * is recreated. LocalBroadcastManager calls it on the main thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String source = intent.getStringExtra(MessageField.CLASS_SOURCE.toString());
            // The placeholder keeps source.equals from failing when the extra is missing. Only the
            // select-change case reads source.
            if( source == null ) {
                source = "Ignored";
            }
            int message;
            // Actions become codes 0 to 3 first. The filter's base action_notice action becomes -1
            // and matches no case below. getAction is non-null here because the filter only
            // accepts intents that have one of its actions.
            switch ( intent.getAction() ) {
                case "id.co.belviria.postmaterial.select_change": message = 0; break;
                case "id.co.belviria.postmaterial.get_notice_list": message = 1; break;
                case "id.co.belviria.postmaterial.reload_list": message = 2; break;
                case "id.co.belviria.postmaterial.confirm_delete": message = 3; break;
                default: message = -1; break;
            }
            switch( message ) {
                case 0: { //select change
                    // Only selection events from NoticeAdapter count; from any other source the
                    // header stays as it is.
                    if( source.equals(NoticeAdapter.class.getSimpleName()) ) {

                        View zone = rootView.findViewById(R.id.notice_table_title);
                        if ( zone != null ) {
                            // An intent that carries the STRING extra (a String array of notice
                            // ids) shows the title zone; an intent without it hides the zone.
                            if ( intent.hasExtra(MessageField.STRING.toString() ) ) {
                                if (zone.getVisibility() == View.GONE) {
                                    zone.setVisibility(View.VISIBLE);
                                }
                                String[] noticeIds = intent.getStringArrayExtra(MessageField.STRING.toString());
                                String selectedIds = TextUtils.join(",", noticeIds);
                            } else {
                                if (zone.getVisibility() != View.GONE) {
                                    zone.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    break;
                }
                case 1: { //get list
                    CloudBot.fetchNoticeList( getContext() );
                    break;
                }
                case 2: { //reload list
                    // This is skipped when getActivity() is null. The list is rebuilt inside runOnUiThread
                    // because showNotices replaces the ListView adapter.
                    if( getActivity() != null ) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNotices( CloudBot.getNotices() );
                        }
                    });
                    break;
                }
                case 3: { //confirm delete
                    // The STRING extra holds the notice as a JSON object for fromJson. If the
                    // extra is absent, no dialog is shown.
                    String json = intent.getExtras().getString(MessageField.STRING.toString());
                    if( json != null ) {
                        try {
                            JSONObject data = new JSONObject(json);
                            StockNotice notice = new StockNotice();
                            notice.fromJson(data);

                            // Only the positive button acts, by handing the parsed notice to
                            // DeleteConfirmListener. autoDismiss closes the dialog after either
                            // button.
                            MaterialDialog.Builder mb = new MaterialDialog.Builder( getContext() );
                            mb.title(R.string.confirmation);
                            mb.content(R.string.delete_notification);
                            mb.onPositive(new DeleteConfirmListener( notice ));
                            mb.onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction action) {
                                }
                            });
                            mb.positiveText(R.string.yes);
                            mb.negativeText(R.string.no);
                            mb.autoDismiss(true);
                            mb.show();
                        } catch( JSONException e ) {
                            e.printStackTrace();
                        } catch( Exception e ) {

                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Sends a DELETE NoticeRequest as StockData.userId (the user id) for the held notice id, under the
     * login token.
     */
    private class DeleteConfirmListener implements MaterialDialog.SingleButtonCallback {
        /**
         * The notice parsed from the confirm_delete JSON; only its id is used.
         */
        StockNotice notice;
        public DeleteConfirmListener( StockNotice n ) {
            notice = n;
        }

        @Override
        public void onClick( MaterialDialog dialog, DialogAction action ) {
            System.out.printf("Notice:Delete %s\n", notice.getNoticeId());
            // StockData.loginSession is read when the user presses yes, so a session must exist at
            // that moment.
            NoticeRequest req = new NoticeRequest( StockData.userId, StockData.loginSession.getToken(), "DELETE" );
            req.setNoticeId(notice.getNoticeId());
            // getContext() is taken at click time, not when the dialog was built.
            CloudBot.sendRequest( getContext(), req );
        }
    }

    /**
     * Rebuilds the list from scratch. The ArrayList is copied into the notices array, and a new
     * NoticeAdapter replaces the old one; three notices give an array of length 3 and three rows.
     * The title zone is hidden and any pull-to-refresh spinner is stopped, because a swipe only
     * starts a fetch. It touches views, so callers run it on the UI thread.
     */
    private void showNotices( ArrayList<StockNotice> notices ) {
        this.notices = notices.toArray( new StockNotice[notices.size()] );
        noticeAdapter = new NoticeAdapter( getContext(), R.layout.adapter_notice_list, this.notices );

        ListView listView = (ListView) rootView.findViewById( R.id.notice_table_body );
        listView.setAdapter( noticeAdapter );
        View zone = rootView.findViewById( R.id.notice_table_title );
        if( zone != null ) {
            zone.setVisibility( View.GONE );
        }
        if( refreshLayout != null ) {
            refreshLayout.setRefreshing( false );
        }
    }

    /**
     * The layout is inflated only once and kept in rootView, but the listeners and the receiver
     * are attached on every call; onDestroyView releases the receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing rootView keeps the same views when the view is recreated; the listeners below
        // are set on them again.
        if ( rootView == null ) {
            rootView = inflater.inflate(R.layout.fragment_notice, container, false);
        }

        addNoticeButton = (Button) rootView.findViewById(R.id.btn_add_new_notice);
        if (addNoticeButton != null) {
            // Both add buttons send the same broadcast: action_notice with category action_entry
            // and BOOLEAN true. Unlike NoticeStockFragment's entry broadcast, it carries no STRING
            // extra.
            addNoticeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent entry = new Intent("id.co.belviria.postmaterial.action_notice");
                    entry.addCategory( "id.co.belviria.postmaterial.action_entry" );
                    entry.putExtra( MessageField.BOOLEAN.toString(), true );
                    LocalBroadcastManager.getInstance( getContext() ).sendBroadcast( entry );
                }
            });
        }
        ImageButton addNoticeImageButton = (ImageButton) rootView.findViewById(R.id.notice_btn_add);
        if (addNoticeImageButton != null) {
            addNoticeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent entry = new Intent("id.co.belviria.postmaterial.action_notice");
                    entry.addCategory( "id.co.belviria.postmaterial.action_entry" );
                    entry.putExtra( MessageField.BOOLEAN.toString(), true );
                    LocalBroadcastManager.getInstance( getContext() ).sendBroadcast(entry);
                }
            });
        }

        ImageButton btnInbox = (ImageButton) rootView.findViewById( R.id.notice_btn_inbox );
        if ( btnInbox != null ) {
            // Asks for the inbox screen by category only, with no extras.
            btnInbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent entry = new Intent("id.co.belviria.postmaterial.action_notice");
                    entry.addCategory( "id.co.belviria.postmaterial.show_inbox" );
                    LocalBroadcastManager.getInstance( getContext() ).sendBroadcast( entry );
                }
            });
        }

        // The view is cast without a null check, so the layout must contain it. A swipe only
        // starts a fetch; showNotices ends the spinner.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.notice_refresh_swipe);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CloudBot.fetchNoticeList(NoticeFragment.this.getContext());
            }
        });

        ((Button) rootView.findViewById(R.id.notice_btn_resend)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // noticeAdapter is only assigned in showNotices; before the first reload_list
                // there is nothing to select.
                if (noticeAdapter != null) noticeAdapter.removeSelectedNotices();
            }
        });
        ((Button) rootView.findViewById( R.id.notice_btn_delete)).setOnClickListener( new View.OnClickListener() {
            // Same null guard as the resend button, for the same reason.
            @Override
            public void onClick(View v) {
                if (noticeAdapter != null) noticeAdapter.addSelectedNotices();
            }
        });

        // Intents that carry the action_entry or show_inbox category, like those sent by this
        // fragment's own buttons, do not match this category_broadcast filter and are never
        // delivered back here.
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_notice");
        filter.addCategory( "id.co.belviria.postmaterial.category_broadcast" );
        filter.addAction( "id.co.belviria.postmaterial.reload_list" );
        filter.addAction( "id.co.belviria.postmaterial.confirm_delete" );
        filter.addAction( "id.co.belviria.postmaterial.select_change" );
        filter.addAction( "id.co.belviria.postmaterial.get_notice_list" );


        // Registered before the fetch below starts, so a broadcast that follows that fetch can
        // reach the receiver.
        LocalBroadcastManager.getInstance( getContext() ).registerReceiver(receiver, filter);

        // Every view creation fetches the list again, even when rootView was reused.
        CloudBot.fetchNoticeList(getContext());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView. The receiver field stays set, so the next
        // onCreateView can register it again.
        LocalBroadcastManager.getInstance( getContext() ).unregisterReceiver( receiver );
        super.onDestroyView();
    }
}
