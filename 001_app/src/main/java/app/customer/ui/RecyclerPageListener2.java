/*
 * Keeps a thumbnail RecyclerView in step with a ViewPager: when a page is selected, the strip
 * scrolls to the same position and the photo adapter marks that position as selected.
 */
package app.customer.ui;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.PhotoAdapter;

public class RecyclerPageListener2 implements ViewPager.OnPageChangeListener {
    public final PreviewPagerFragment owner;

    public RecyclerPageListener2(PreviewPagerFragment previewPagerFragment) {
        this.owner = previewPagerFragment;
    }

    @Override
    public void onPageSelected(int i) {
        RecyclerView recyclerView = this.owner.recyclerView;
        recyclerView.smoothScrollToPosition(i);
        PhotoAdapter photoAdapter = this.owner.pagePresenter;
        photoAdapter.selectedIndex = i;
        // Refreshes every item so that both the old and the new selection redraw; going from page
        // 2 to page 3 updates both thumbnails.
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageScrolled(int i, float f, int i2) {
    }
}
