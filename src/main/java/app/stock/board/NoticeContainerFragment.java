/*
 * Hosts a ViewPager and swaps its adapter in response to local broadcasts on the notice action.
 * The receiver is registered in onCreate and unregistered in onDestroy, so it lives as long as the
 * fragment, not its view. There are three adapters: a list (NoticeFragment, NoticeStockFragment),
 * a full set (NoticeFragment, NoticeInboxFragment, NoticeDetailFragment), and a one-page add form
 * for a given StockNotice. The entry category switches between the list and the form. show_inbox
 * opens the inbox. gopage_notice_detail jumps to the detail page and passes the message id on.
 */
package app.stock.board;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.common.FeedConfig;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;
import id.co.belviria.postmaterial.connection.cloudmessaging.StockNotice;

public class NoticeContainerFragment extends Fragment {
    /**
     * Created once in onCreateView and kept when the view is rebuilt. Every adapter swap goes
     * through this field.
     */
    private ViewPager pager = null;

    private BroadcastReceiver receiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Entry messages come from NoticeAddFragment on submit or cancel (flag false), or from
            // senders that set the flag to true.
            if (intent.getCategories().contains("id.co.belviria.postmaterial.action_entry")) {
                // Any failure in this branch is swallowed by the empty catch, such as missing
                // extras, bad JSON or a detached activity.
                try {
                    // getBoolean yields false when the extra is missing, so a message without it
                    // is handled like a cancel.
                    Boolean returnValue = intent.getExtras().getBoolean(FeedConfig.MessageField.BOOLEAN.toString());
                    if (returnValue) {
                        String content = intent.getExtras().getString(FeedConfig.MessageField.STRING.toString());

                        // True with no STRING extra shows the list again and moves to its second
                        // page, NoticeStockFragment.
                        if (content == null) {
                            pager.setAdapter(createListAdapter());
                            pager.setCurrentItem(1, true);
                        } else {
                            // True with a JSON StockNotice opens the one-page add form for that
                            // notice on the UI thread.
                            StockNotice notice = (new Gson()).fromJson(content, StockNotice.class);
                            getActivity().runOnUiThread(new DetailAdapterSetter(notice));
                        }
                    } else
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pager.setAdapter(createListAdapter());
                            }
                        });

                } catch (Exception e) {
                }
            } else if (intent.getCategories() != null) {
                if (intent.getCategories().contains("id.co.belviria.postmaterial.show_inbox")) {
                    // Handled only while the fragment is attached. Otherwise the activity shows a
                    // notice instead.
                    if (isAdded()) {
                        try {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Page 1 of the full adapter is NoticeInboxFragment.
                                        pager.setAdapter(createFullAdapter());
                                        pager.setCurrentItem(1, true);
                                    }
                                });
                            } else
                                MainActivity.showNotice("Notice", "Cant find Fragment Activity");
                        } catch (Exception e) {
                            MainActivity.showNotice("Notice", e.getMessage());
                        }
                    } else
                        MainActivity.showNotice("Notice", "Activity not added");
                }

                if (intent.getCategories().contains("id.co.belviria.postmaterial.gopage_notice_detail")) {
                    try {
                        Activity activity = getActivity();
                        // A message without a POXID extra is ignored.
                        final String poxid = intent.getStringExtra(FeedConfig.MessageField.POXID.toString());
                        if (poxid != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Page 2 exists only in the full adapter, as
                                    // NoticeDetailFragment. The message id is then forwarded under
                                    // show_message for whichever receiver handles that category.
                                    pager.setCurrentItem(2, true);

                                    Intent detailIntent = new Intent("id.co.belviria.postmaterial.action_notice");
                                    detailIntent.addCategory("id.co.belviria.postmaterial.show_message");
                                    detailIntent.putExtra(FeedConfig.MessageField.POXID.toString(), poxid);

                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(detailIntent);
                                }
                            });

                    } catch (Exception e) {
                         MainActivity.showNotice("Notice", e.getMessage());
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent matches only if every category it carries is in this filter. So the
        // show_message broadcast sent above never comes back to this receiver.
        IntentFilter filter = new IntentFilter("id.co.belviria.postmaterial.action_notice");
        filter.addCategory("id.co.belviria.postmaterial.action_entry");
        filter.addCategory("id.co.belviria.postmaterial.show_inbox");
        filter.addCategory("id.co.belviria.postmaterial.gopage_notice_detail");

        // Paired with the unregister in onDestroy. A second registration without that would
        // deliver each broadcast twice.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Each call makes a new adapter, so setting it rebuilds the pages with fresh fragments.
     */
    public FragmentStatePagerAdapter createFullAdapter() {
        return new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                switch (i) {
                    case 0:
                       return new NoticeFragment();
                    case 1:
                        return new NoticeInboxFragment();
                    case 2:
                        return new NoticeDetailFragment();
                }

                return null;
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
    }

    /**
     * Index 0 is NoticeFragment; every other index gives NoticeStockFragment.
     */
    public FragmentStatePagerAdapter createListAdapter() {
        return new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                if (i == 0)
                    return new NoticeFragment();
                return new NoticeStockFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
    }

    public FragmentStatePagerAdapter createDetailAdapter(StockNotice notice) {
        return new NoticeDetailAdapter(getChildFragmentManager(), notice);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager is reused, but the adapter is reset on every view creation. A recreated view
        // therefore always starts on the list pages.
        if (pager == null)
            pager = (ViewPager) inflater.inflate(R.layout.fragment_notice_container, container, false);
        pager.setAdapter(createListAdapter());

        return pager;
    }

    /**
     * Has a single page. Each getItem builds a new add form with the same notice.
     */
    private class NoticeDetailAdapter extends FragmentStatePagerAdapter {
        private StockNotice notice;

        public NoticeDetailAdapter(FragmentManager fm, StockNotice notice) {
            super(fm);
            this.notice = notice;
        }

        @Override
        public Fragment getItem(int i) {
            NoticeAddFragment fragment = new NoticeAddFragment();
            fragment.setNotice(notice);
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Wraps the adapter swap so the receiver can post it to the UI thread with the parsed notice.
     */
    private class DetailAdapterSetter implements Runnable {
        private StockNotice notice;

        private DetailAdapterSetter(StockNotice notice) {
            this.notice = notice;
        }

        @Override
        public void run() {
            pager.setAdapter(createDetailAdapter(notice));
        }
    }
}
