/*
 * Runs a corporate action screen for one action type, taken from the fragment's getType(). The
 * constructor restores the user's saved selection for that type from the default
 * SharedPreferences. It hands the view a new empty item list, then registers a local broadcast
 * receiver. Each matching feed broadcast is parsed and appended to that same list, and the view is
 * then told to refresh. saveSelections writes the selection back under the same per-type key.
 * unregister() detaches the receiver.
 */
package app.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.model.corporate.ActionRecord;
import app.model.corporate.ActionSchedule;
import app.model.corporate.CorporateEvent;
import app.model.corporate.PaymentSchedule;
import app.trading.buysell.CorporateActionFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.codec.ApiParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CorporateActionPresenter implements View.OnClickListener {

    private CorporateActionFragment view;
    private SharedPreferences preferences;

    /**
     * Only the list for the fragment's type is ever created; the others stay null. The receiver
     * touches a list only after checking that view.getType() matches, so it never reaches an
     * uncreated list.
     */
    private List<ActionSchedule> dividends;
    private List<PaymentSchedule> warrants;
    private List<ActionRecord> rights;
    private List<CorporateEvent> splits;

    public CorporateActionPresenter(CorporateActionFragment view) {
        this.view = view;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.view.getContext());
        // Selections are loaded before the receiver is registered, so the list for this type
        // exists before any broadcast can append to it.
        loadSelections();

        // Listens for local broadcasts that carry the corporate-action action and the shared
        // broadcast category; the account presenters use the same category with a different
        // action.
        IntentFilter i = new IntentFilter("id.co.belviria.postmaterial.action_coract");
        i.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(this.view.getContext()).registerReceiver(actionReceiver, i);
    }

    @Override
    public void onClick(View v) {
        // The tab settings icon opens the settings panel, and tapping the cover view behind it
        // closes the panel.
        switch (v.getId()) {
            case R.id.imageView_tabSetting:
                this.view.toggleSettingPanel(true); break;

            case R.id.view_cover:
                this.view.toggleSettingPanel(false); break;
        }
    }

    // Selections are stored as a ":"-separated string per corporate action type
    private void loadSelections() {
        // The empty-string check matters because "".split(":") returns a single empty element, so
        // without it the view would get [""] instead of an empty selection.
        List<String> selection = new ArrayList<String>();
        // Each case creates a fresh list and passes the same instance to the view. The view
        // displays this list and the receiver later fills it, so replacing it elsewhere would cut
        // that link.
        switch (view.getType()) {
            case DIVIDEND:
                String dividendSelection = preferences.getString(FeedConfig.ScreenField.DIVIDEND.toString(), "");
                dividends = new ArrayList<>();
                if (!dividendSelection.equals("")) {
                    Collections.addAll(selection, dividendSelection.split(":"));
                }
                this.view.setDividendItems(dividends, selection);
                break;

            case WARRANT:
                String warrantSelection = preferences.getString(FeedConfig.ScreenField.WARRANT.toString(), "");
                warrants = new  ArrayList<>();
                if (!warrantSelection.equals("")) {
                    Collections.addAll(selection, warrantSelection.split(":"));
                }
                this.view.setWarrantItems(warrants, selection);
                break;

            case SPLIT:
                String splitSelection = preferences.getString(FeedConfig.ScreenField.SPLIT.toString(), "");
                splits = new ArrayList<>();
                if (!splitSelection.equals("")) {
                    Collections.addAll(selection, splitSelection.split(":"));
                }
                this.view.setSplitItems(splits, selection);
                break;

            case RIGHT:
                String rightSelection = preferences.getString(FeedConfig.ScreenField.RIGHT.toString(), "");
                rights = new ArrayList<>();
                if (!rightSelection.equals("")) {
                    Collections.addAll(selection, rightSelection.split(":"));
                }
                this.view.setRightItems(rights, selection);
                break;
        }
    }

    /**
     * Feed results arrive here asynchronously. The HEADER extra names the event type, and the
     * CONTENT extra holds the raw string that ApiParser turns into model objects.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String temp;
            Object object = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            if (object != null && object instanceof FeedConfig.EventType) {
                switch ((FeedConfig.EventType) object) {
                    case DIVIDEND:
                        // Events for other action types are ignored, so a screen showing dividends
                        // drops split, right and warrant data.
                        if(view.getType() == FeedConfig.CorporateActionType.DIVIDEND){
                            temp = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                            // Parsed items are appended rather than replacing the list, so
                            // repeated broadcasts accumulate rows; refreshAdapter then redraws the
                            // shared list.
                            dividends.addAll(ApiParser.parseDividends(temp));
                            view.refreshAdapter();
                        }
                        break;
                    case SPLIT:
                        if(view.getType() == FeedConfig.CorporateActionType.SPLIT){
                            temp = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                            splits.addAll(ApiParser.parseBonusShares(temp));
                            view.refreshAdapter();
                        }
                        break;
                    case RIGHT:
                        if(view.getType() == FeedConfig.CorporateActionType.RIGHT){
                            temp = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                            rights.addAll(ApiParser.parseSplits(temp));
                            view.refreshAdapter();
                        }
                        break;
                    case WARRANT:
                        if(view.getType() == FeedConfig.CorporateActionType.WARRANT){
                            temp = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                            warrants.addAll(ApiParser.parseWarrants(temp));
                            view.refreshAdapter();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Must be called when the fragment goes away, because the LocalBroadcastManager instance keeps
     * a reference to the receiver and, through it, to this presenter and its view.
     */
    public void unregister() {
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(actionReceiver);
    }

    public void saveSelections(List<String> selected) {
        // Each entry is followed by ":", so ["A","B"] becomes "A:B:". The trailing separator is
        // harmless because String.split drops trailing empty strings, and loading gives back
        // ["A","B"]. An empty list stores "", which loadSelections treats as no selection.
        StringBuilder builder = new StringBuilder();
        for (int i=0; i < selected.size(); i++) {
            builder.append(selected.get(i)).append(":");
        }

        // The key chosen here must match the one loadSelections reads for the same type, or a
        // saved selection would never be restored.
        switch (view.getType()) {
            case DIVIDEND:
                preferences.edit().putString(FeedConfig.ScreenField.DIVIDEND.toString(), builder.toString()).apply();
                break;

            case WARRANT:
                preferences.edit().putString(FeedConfig.ScreenField.WARRANT.toString(), builder.toString()).apply();
                break;

            case SPLIT:
                preferences.edit().putString(FeedConfig.ScreenField.SPLIT.toString(), builder.toString()).apply();
                break;

            case RIGHT:
                preferences.edit().putString(FeedConfig.ScreenField.RIGHT.toString(), builder.toString()).apply();
                break;
        }
    }
}
