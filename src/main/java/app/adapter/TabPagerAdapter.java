/*
 * Pages a list of titled tabs, each backed by a fragment, and lets setItems replace the whole set.
 * After a swap, getItemPosition tells the pager which existing fragments to keep and which to
 * drop.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.model.TabPage;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private List<TabPage> items = new ArrayList<>();

    private FragmentManager fragmentManager;

    public TabPagerAdapter(FragmentManager fm, List<TabPage> items) {
        super(fm);
        this.fragmentManager = fm;

        // The tabs are copied, so later changes to the caller's list do not affect the adapter.
        this.items.addAll(items);
    }

    public void setItems(List<TabPage> items) {

        // Each old fragment is removed in its own transaction before the list is replaced, so the
        // manager no longer holds fragments from the previous set.
        for (int i = 0; i < this.items.size(); i++) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this.items.get(i).getFragment());
            transaction.commit();
        }

        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int pos) {
        return items.get(pos).getFragment();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public CharSequence getPageTitle(int pos) {
        return items.get(pos).getTitle();
    }

    @Override
    public int getItemPosition(Object object) {
        // -1: position unchanged, -2: no longer present
        for (TabPage item : items)
            if (object.getClass().equals(item.getFragment().getClass()))
                return -1;

        return -2;
    }
}
