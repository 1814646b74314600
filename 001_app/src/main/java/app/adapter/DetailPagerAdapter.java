/*
 * Serves fragments from the caller-supplied pages list, which must be assigned before the pager
 * asks for its count. Page titles are built from the index, so page 2 is titled
 * "PagerAdapter:0:2".
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class DetailPagerAdapter extends FragmentPagerAdapter
{
	public
	DetailPagerAdapter(FragmentManager fragment) {
		super(fragment);
	}

	public List<Fragment> pages;
	
	@Override
	public int getCount() {
		return pages.size();
	}
	@Override
	public CharSequence getPageTitle(int i) {
		return "PagerAdapter:0:"+i;
	}
	@Override
	public Fragment getItem(int i) {
		return pages.get(i);
	}
}
