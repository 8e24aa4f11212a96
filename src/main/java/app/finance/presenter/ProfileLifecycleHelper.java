/*
 * Keeps a company profile fragment in step with the selected stock: the constructor registers a
 * receiver for company broadcasts, and each CHANGE_STOCK event makes the fragment load its profile
 * again. Other event types, and headers that are not a FeedConfig.EventType, are ignored. The
 * registration lasts until unregister is called.
 */
package app.finance.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.FeedConfig;
import app.companyprofile.CompanyProfileFragment;

public class ProfileLifecycleHelper  {


    private CompanyProfileFragment presenter;

    /**
     * Registration uses the fragment's activity as context, so construct this while the fragment
     * is attached to one.
     */
    public ProfileLifecycleHelper(CompanyProfileFragment launchDetail) {
        this.presenter = launchDetail;

        IntentFilter intentFilter = new IntentFilter("id.co.belviria.postmaterial.action_company");
        intentFilter.addCategory("id.co.belviria.postmaterial.category_broadcast");
        LocalBroadcastManager.getInstance(presenter.getActivity()).registerReceiver(receiver, intentFilter);

    }

    public void unregister() {
        LocalBroadcastManager.getInstance(presenter.getActivity()).unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object tag = intent.getExtras().get(FeedConfig.MessageField.HEADER.toString());
            if (tag == null || !(tag instanceof FeedConfig.EventType)) {
                return;
            }

            switch ((FeedConfig.EventType)tag) {
                case CHANGE_STOCK:
                    presenter.loadCompanyProfile();
                    break;
            }
        }
    };
}
