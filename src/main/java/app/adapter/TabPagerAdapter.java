package app.adapter;

import app.model.TabPage;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends b.g.a.n {
    private List<TabPage> items = new ArrayList<>();

    private b.g.a.h fragmentManager;

    public TabPagerAdapter(b.g.a.h fm, List<TabPage> items) {
        super(fm);
        this.fragmentManager = fm;

        // Copied, so later changes must go through setItems.
        this.items.addAll(items);
    }

    public void setItems(List<TabPage> items) {

        // Each old fragment is removed in its own transaction before the list is swapped.
        for (int i = 0; i < this.items.size(); i++) {
            b.g.a.o transaction = fragmentManager.a();
            transaction.c(this.items.get(i).getFragment());
            transaction.a();
        }

        this.items.clear();
        this.items.addAll(items);

        b();
    }

    @Override
    public b.g.a.c_2 b(int pos) {
        return items.get(pos).getFragment();
    }

    @Override
    public int a() {
        return items.size();
    }

    public CharSequence c(int pos) {
        return items.get(pos).getTitle();
    }

    /**
     * Matches by class only, so any fragment of the same class as a current page counts as
     * present.
     */
    @Override
    public int a(Object object) {
        // -1: position unchanged, -2: no longer present
        for (TabPage item : items)
            if (object.getClass().equals(item.getFragment().getClass()))
                return -1;

        return -2;
    }
}
