package app.adapter;

import java.util.List;

/**
 * Holds the caller's page list as given, not a copy.
 */
public class PageFragmentAdapter extends b.g.a.l {
    private List<b.g.a.c_2> fragments;

    public PageFragmentAdapter(b.g.a.h fm, List<b.g.a.c_2> fragments) {
        super(fm);
        // Later edits to the caller's list change the pages shown.
        this.fragments = fragments;
    }

    @Override
    public b.g.a.c_2 b(int pos) {
        return fragments.get(pos);
    }

    @Override
    public int a() {
        return fragments.size();
    }
}
