package app.adapter;

import d.k.a.d_2;
import d.k.a.i_2;
import d.k.a.p;

import java.util.List;

/**
 * Serves pages straight from items; items must be set before the pager asks for the count.
 */
public class ItemPagerAdapter extends p {

    public List<d_2> items;

    @Override
    public CharSequence a(int position) {
        // Page titles are only position numbers, e.g. position 2 gives "PagerAdapter:0:2".
        String title = "PagerAdapter:0:" + position;
        return title;
    }

    public ItemPagerAdapter(i_2 manager) {
        super(manager);
    }
    @Override
    public int a() {
        return items.size();
    }

    @Override
    public d_2 b(int position) {
        return     items.get(position);

    }

}
