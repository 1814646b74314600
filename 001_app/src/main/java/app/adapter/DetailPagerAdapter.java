package app.adapter;

import d.k.a.d_2;
import d.k.a.i_2;
import d.k.a.p;

import java.util.List;

/**
 * pages must be assigned before the pager queries it.
 */
public class DetailPagerAdapter extends p
{
	public
	DetailPagerAdapter(i_2 fragment) {
		super(fragment);
	}

	public List<d_2> pages;
	
	@Override
	public int a() {
		return pages.size();
	}
	@Override
	public CharSequence a(int i) {
		// For example, i = 2 gives "PagerAdapter:0:2".
		return "PagerAdapter:0:"+i;
	}
	@Override
	public d_2 b(int i) {
		return pages.get(i);
	}
}
