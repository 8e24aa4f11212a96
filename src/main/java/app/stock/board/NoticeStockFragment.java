/*
 * Lets the user pick a stock for a new notice. The full stock list from StockData is filtered by
 * security-code prefix as the search box changes, and a tapped row is sent as an action_entry
 * broadcast that carries a StockNotice as JSON. allStocks and filteredStocks are shared by the
 * adapter, the search task and the click handler. Each replacement of filteredStocks is followed
 * by notifyDataSetChanged on the UI thread.
 */
package app.stock.board;

import com.google.gson.Gson;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.model.Position2;
import app.common.StockData;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.cloudmessaging.StockNotice;

import java.util.ArrayList;

import app.common.FeedConfig.MessageField;

public class NoticeStockFragment extends Fragment {
    /**
     * Copied from StockData.stocks when this fragment object is constructed, so stocks added later
     * are not seen by this instance.
     */
    Position2[] allStocks = StockData.stocks.toArray( new Position2[StockData.stocks.size()]);
    /**
     * Starts as the same array as allStocks, so an empty search shows every stock.
     */
    Position2[] filteredStocks = allStocks;
    StockAdapter stockAdapter;
    View rootView = null;

    /**
     * Replaces filteredStocks with the stocks whose code starts with the query, then refreshes the
     * list. The query is upper-cased once, so typing "ab" keeps a code "ABC" but drops "XAB". A
     * null or empty query restores the full list without scanning.
     */
    private class SearchTask implements Runnable {
        private String query;

        SearchTask(String lookfor ) {
            query = ( lookfor == null ) ? "" : lookfor.toUpperCase();
        }

        @Override
        public void run() {
            if ( query.isEmpty() ) {
                filteredStocks = allStocks;
            } else {
                ArrayList<Position2> list = new ArrayList<>();
                for( Position2 stk : allStocks ) {
                    String code = stk.getSecurityCode();
                    if ( code.startsWith( query ) ) {
                        list.add( stk );
                    }
                }
                filteredStocks = list.toArray( new Position2[list.size()] );
            }
            // Must run on the UI thread because it changes the data the ListView reads.
            stockAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads filteredStocks on every call, so swapping that array and notifying is enough to change
     * the rows.
     */
    private class StockAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredStocks.length;
        }

        @Override
        public Object getItem(int position) {
            return filteredStocks[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row view is reused, and only its two text fields are rewritten.
            if ( view == null ) {
                LayoutInflater li = getLayoutInflater();
                view = li.inflate( R.layout.adapter_stock, parent, false );
            }

            Position2 row = filteredStocks[position];
            TextView text = (TextView) view.findViewById( R.id.notice_stocklistrow_code );
            text.setText( row.getSecurityCode() );
            text = (TextView) view.findViewById( R.id.notice_stocklistrow_name );
            text.setText( row.getSecurityName() );
            return view;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its listeners are built once per fragment instance and returned again on
        // later calls.
        if ( rootView == null ) {
            rootView = inflater.inflate( R.layout.fragment_notice_stock_list, container, false );
            stockAdapter = new StockAdapter();
            ListView listView = (ListView) rootView.findViewById( R.id.notice_stock_table );
            listView.setAdapter( stockAdapter );

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                    try {
                        // position indexes the filtered array that is currently shown, not
                        // allStocks.
                        sendStockEntry( filteredStocks[position] );
                    } catch( Exception e ) {

                    }
                }
            });

            EditText stock = (EditText) rootView.findViewById( R.id.notice_search_stock );
            stock.setHint( "STOCK" );
            stock.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each text change posts a new SearchTask. onTextChanged already runs on the
                    // UI thread, so runOnUiThread runs the task at once.
                    NoticeStockFragment.this.getActivity().runOnUiThread( new SearchTask( s.toString() ) );
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
        return rootView;
    }

    /**
     * Uses the same action, category and BOOLEAN extra as the add buttons in NoticeFragment. It
     * adds a STRING extra holding a Gson-serialized StockNotice on which only setStockId was
     * called.
     */
    private void sendStockEntry( Position2 stk ) {
        Intent entry = new Intent( "id.co.belviria.postmaterial.action_notice" );
        entry.addCategory( "id.co.belviria.postmaterial.action_entry" );
        StockNotice notice = new StockNotice();
        notice.setStockId( stk.getSecurityCode() );
        Gson serializer = new Gson();
        entry.putExtra( MessageField.STRING.toString(), serializer.toJson( notice ) );
        entry.putExtra( MessageField.BOOLEAN.toString(), true );
        LocalBroadcastManager.getInstance( getContext() ).sendBroadcast(entry);
    }
}
