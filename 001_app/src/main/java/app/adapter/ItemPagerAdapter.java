/*
 * FragmentPagerAdapter that serves pages from the public items list, which must be assigned before
 * the pager asks for a count, because getCount dereferences it.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ItemPagerAdapter extends FragmentPagerAdapter {

    public List<Fragment> items;

    @Override
    public CharSequence getPageTitle(int position) {
        // The title depends only on the position; for example, position 2 yields
        // "PagerAdapter:0:2".
        String title = "PagerAdapter:0:" + position;
        return title;
    }

    public ItemPagerAdapter(FragmentManager manager) {
        super(manager);
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        return     items.get(position);

    }

}
