package app.adapter;

import d.k.a.d_2;
import d.k.a.i_2;
import d.k.a.r;

import app.config.AppConfig;
import app.dialog.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns -2 from the position lookup so every fragment is treated as changed and rebuilt when the
 * dataset is notified.
 */
public class ProductPagerAdapter  extends r {
     public List <BaseFragment> fragments;

      {
        fragments = new ArrayList<>();
    }

     public ProductPagerAdapter(i_2 fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public CharSequence a(int value) {
      // Page titles come from AppConfig.statusLabels by index, so it needs at least as many
      // entries as fragments.
      return AppConfig.statusLabels[value];
    }
    // POSITION_NONE
    @Override
    public int a(Object object) {
        return -2;
    }

    @Override
    public int a() {
      return this.fragments.size();
    }
      public d_2 b(int i) {
          return fragments.get(i);
      }
}
