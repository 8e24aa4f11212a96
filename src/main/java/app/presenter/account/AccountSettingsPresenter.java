/*
 * Drives a form that changes either the login password or the PIN, depending on the fragment's
 * isPasswordMode(). Save validates the input, shows progress and sends the request through
 * ServiceRequests. The result comes back later as a local broadcast on the account action, and the
 * receiver shows the outcome, clears the form on success and dismisses progress. unregister() must
 * be called to detach the receiver.
 */
package app.presenter.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.account.ui.ChangePasswordFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;

public class AccountSettingsPresenter implements View.OnClickListener {

    private ChangePasswordFragment view;
    private SharedPreferences preferences;

    public AccountSettingsPresenter(ChangePasswordFragment view) {
        this.view = view;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.view.getContext());

        IntentFilter i = new IntentFilter("id.co.belviria.postmaterial.action_account");
        i.addCategory("id.co.belviria.postmaterial.category_broadcast");
        // The account action is shared with other account screens, so this receiver also sees
        // broadcasts meant for them and filters by event type.
        LocalBroadcastManager.getInstance(this.view.getContext()).registerReceiver(receiver, i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                this.view.clearFields(); break;

            case R.id.button_save:
                // Nothing is sent unless validateInput passes. Progress is shown before the
                // request, and only the matching result broadcast dismisses it.
                if (this.view.validateInput()) {
                    this.view.showProgress("Saving...");
                    if (this.view.isPasswordMode()) {
                        ServiceRequests.changePassword(this.view.getContext(), this.view.getValues()); }
                    else {
                        ServiceRequests.changePin(this.view.getContext(), this.view.getValues()); }}
                break;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object object = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            if (object != null && object instanceof FeedConfig.EventType) {
                String content;
                switch ((FeedConfig.EventType) object) {
                    case CHANGE_PASSWORD:
                        // A password result is handled only while the form is in password mode, so
                        // a result arriving after the user switched modes leaves the progress
                        // indicator up.
                        if (view.isPasswordMode()) {
                            content = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                            // Success is detected by the substring "true" anywhere in the content.
                            // Null content counts as failure.
                            if (content != null && content.contains("true")) {
                                view.showAlert("Result", "Change Password Success!");
                                // The saved password is overwritten with the form's second value
                                // only when a non-empty one is already stored, so nothing is saved
                                // for users with no stored password.
                                if (preferences.getString(FeedConfig.ScreenField.PASSWORD.toString(), "").length() > 0) {
                                    preferences.edit().putString(FeedConfig.ScreenField.PASSWORD.toString(), view.getValues()[1]).apply(); }
                                view.clearFields();

                            } else {
                                // The return code stays 0 when the extra is missing or not an
                                // Integer, because both the failed cast and the null unboxing are
                                // caught.
                                int returnCode = 0;
                                try {
                                    returnCode = (Integer) intent.getExtras().get(FeedConfig.MessageField.RETURN_CODE.toString());
                                } catch (Exception ex) { }

                                // For return code 601 the server text is shown as is, without the
                                // "Change Password Error!" prefix.
                                if (returnCode == 601) {
                                    view.showAlert("Result", content);

                                } else {
                                    view.showAlert("Result", "Change Password Error!\n" + content);
                                }
                            }
                            view.dismissProgress();
                        }
                        break;

                    case CHANGE_PIN:
                        // PIN results are handled only in PIN mode; on success there is no stored
                        // value to update, unlike the password path.
                        if (!view.isPasswordMode()) {
                            content = intent.getStringExtra(FeedConfig.MessageField.CONTENT.toString());
                            if (content != null && content.contains("true")) {
                                view.showAlert("Result", "Change PIN Success!");
                                view.clearFields();
                            } else {
                                view.showAlert("Result", "Change PIN Error!\n" + content);
                            }
                            view.dismissProgress();
                        }
                        break;
                }
            }
        }
    };

    public void unregister() {
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(receiver);
    }
}
