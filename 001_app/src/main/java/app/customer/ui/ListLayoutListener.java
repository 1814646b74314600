/*
 * Waits until the owning fragment's view pager finishes a layout pass, then builds an
 * ImagePagerAdapter from the fragment's bitmaps, links the adapter back to the pager and installs
 * it.
 */
package app.customer.ui;

import android.view.ViewTreeObserver;

import app.adapter.ImagePagerAdapter;

public class ListLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final PreviewPagerFragment owner;

    public ListLayoutListener(PreviewPagerFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        // The listener removes itself first, so the adapter is built once and not again on later
        // layout passes.
        this.owner.viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ImagePagerAdapter adapter = new ImagePagerAdapter(this.owner.getActivity(), this.owner.bitmaps);
        adapter.pager = this.owner.viewPager;
        this.owner.viewPager.setAdapter(adapter);
    }
}
