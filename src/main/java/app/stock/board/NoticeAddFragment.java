/*
 * Shows a form for adding a price alert on one stock, sent to the server as an "ADD" request.
 * setNotice supplies the stock. onCreateView then fills in the title, name and last price from
 * StockData.stocks. Submit reads the target price and the higher/lower choice, sends the request
 * through CloudBot, and broadcasts an entry message with the flag false. Cancel sends the same
 * broadcast without sending anything. NoticeContainerFragment reacts to that false flag by putting
 * its list pages back.
 */
package app.stock.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Position2;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.cloudmessaging.CloudBot;
import id.co.belviria.postmaterial.connection.cloudmessaging.NoticeRequest;
import id.co.belviria.postmaterial.connection.cloudmessaging.StockNotice;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeAddFragment extends Fragment {
    private View rootView = null;
    private HashMap<String, Position2> noticeMap;
    private StockNotice notice;

    /**
     * Sends BOOLEAN false and no STRING extra. NoticeContainerFragment's receiver reads false as
     * leaving the form and restores the two-page list adapter.
     */
    private void sendEntryBroadcast () {
        Intent intent = new Intent("id.co.belviria.postmaterial.action_notice");
        intent.addCategory("id.co.belviria.postmaterial.action_entry");
        intent.putExtra(FeedConfig.MessageField.BOOLEAN.toString(), false);
        intent.putExtra(FeedConfig.MessageField.HEADER.toString(), "id.co.belviria.postmaterial.action_entry");

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Needs notice to be set first. Without it, getStockId() throws, and the catch below turns
     * that into the same toast as a bad price.
     */
    private void submitNotice () {
        try {
            EditText textTargetPrice = (EditText) rootView.findViewById(R.id.notice_target_price);
            RadioButton rbHigher = (RadioButton) rootView.findViewById(R.id.notice_price_higher);
            RadioButton rbLower = (RadioButton) rootView.findViewById(R.id.notice_price_lower);

            // An empty or non-numeric price throws here. The whole submit is then aborted
            // with a message: nothing is sent and the form stays open.
            int targetPrice = Integer.parseInt(textTargetPrice.getText().toString());

            // Built from the logged-in user's id and session token, with "ADD" as the action.
            NoticeRequest request = new NoticeRequest(StockData.userId, StockData.loginSession.getToken(), "ADD");
            request.setStockId(notice.getStockId());

            // onCreateView checks the higher option by default, so one radio is normally on. If
            // neither is checked, no notice type is set on the request.
            if (rbHigher.isChecked())
                request.setNoticeType("HPRICE");
            else if (rbLower.isChecked())
                request.setNoticeType("LPRICE");

            request.setPrice(targetPrice);

            // The broadcast comes only after the send call returns. If sending throws, the form
            // stays open and the toast is shown.
            CloudBot.sendRequest(getContext(), request);

            sendEntryBroadcast();
        } catch (Exception e) {
            if (getContext() != null)
                Toast.makeText(getContext(), "Unable to submit notice", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once per fragment instance and kept in rootView. Listeners, title
        // fields and the default radio choice are set up only on that first call; later calls
        // return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_notice_add, container, false);

            ((Button)rootView.findViewById(R.id.notice_entry_submit)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitNotice();
                }
            });

            ((Button)rootView.findViewById(R.id.notice_entry_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEntryBroadcast();
                }
            });

            // The header is filled here only when setNotice ran before the view was created.
            if (notice != null) {
                // Lookup map keyed by security code, built from a copy of StockData.stocks. If two
                // positions share a code, the later one wins.
                noticeMap = new HashMap<>();
                ArrayList<Position2> list = new ArrayList<>(StockData.stocks);
                for (Position2 pos : list)
                    noticeMap.put(pos.getSecurityCode(), pos);

                Position2 position = noticeMap.get(notice.getStockId());
                // When no position matches, only the big title is set, and it shows the raw stock
                // id.
                if (position != null) {
                    ((TextView)rootView.findViewById(R.id.notce_entry_bigtitle)).setText(position.getSecurityCode());
                    ((TextView)rootView.findViewById(R.id.notce_entry_subtitle)).setText(position.getSecurityName());

                    // A last price of zero or less falls back to the previous price. For example,
                    // last 0 and previous 1250 shows "Last Price : " followed by 1250 formatted.
                    // If both are zero or less, the price text is cleared.
                    double buyPrice = position.getLastPrice();
                    if (buyPrice <= 0)
                        buyPrice = position.getPrevPrice();

                    if (buyPrice > 0) {
                        String lastS = String.format("Last Price : %s", FormatUtil.formatValue(FeedConfig.NumberSuffixMode.NO_NUMBER_BEHIND, buyPrice));
                        ((TextView)rootView.findViewById(R.id.notce_entry_lastprice)).setText(lastS);
                    } else
                        ((TextView)rootView.findViewById(R.id.notce_entry_lastprice)).setText(null);
                } else
                    ((TextView)rootView.findViewById(R.id.notce_entry_bigtitle)).setText(notice.getStockId());
            }

            ((EditText)rootView.findViewById(R.id.notice_target_price))
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // On an IME action, focus moves to the submit button. Returning false
                            // lets the editor's default handling run as well.
                            Button button = (Button)rootView.findViewById(R.id.notice_entry_submit);
                            button.requestFocus();
                            return false;
                        }
                    });

            ((RadioGroup)rootView.findViewById(R.id.notice_price_condition)).check(R.id.notice_price_higher);
        }

        return rootView;
    }

    /**
     * Before the view exists, rootView is null and the title update is swallowed. In that case onCreateView()
     * sets the title later from the stock id.
     */
    public void setNotice(StockNotice notice) {
        this.notice = notice;
        // Once the view exists, the title is set from notice.getCode(), not from the stock id that
        // onCreateView uses.
        try {
            ((TextView)rootView.findViewById(R.id.notce_entry_bigtitle)).setText(notice.getCode());
        } catch (Exception e) {
        }
    }
}
