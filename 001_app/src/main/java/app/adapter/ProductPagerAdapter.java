/*
 * Fragment pager whose pages are the entries of the fragments list, titled by position from
 * AppConfig.statusLabels.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.config.AppConfig;
import app.dialog.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ProductPagerAdapter  extends FragmentStatePagerAdapter {
     public List <BaseFragment> fragments;

      {
        fragments = new ArrayList<>();
    }

     public ProductPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public CharSequence getPageTitle(int value) {
      // statusLabels needs at least as many entries as fragments, or this index is out of bounds.
      return AppConfig.statusLabels[value];
    }
    // POSITION_NONE
    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes each notifyDataSetChanged drop and rebuild
        // all pages, so replaced fragments show up.
        return -2;
    }

    @Override
    public int getCount() {
      return this.fragments.size();
    }
      public Fragment getItem(int i) {
          return fragments.get(i);
      }
}
