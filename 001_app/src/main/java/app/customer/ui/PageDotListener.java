/*
 * Keeps the page-indicator dots of ProductImageFragment2 in step with its ViewPager. On each page
 * change it turns off the dot at the host's currentPage and turns on the dot for the new page.
 */
package app.customer.ui;

import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

public class PageDotListener implements ViewPager.OnPageChangeListener {
    /**
     * Its dotsContainer and currentPage are read and written on every page change.
     */
    public final ProductImageFragment2 host;


    public PageDotListener(ProductImageFragment2 alarmFragment) {
        this.host = alarmFragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Each page index must have an ImageView child in dotsContainer. Moving from page 0 to page 2
     * disables dot 0, sets currentPage to 2 and enables dot 2.
     */
    @Override
    public void onPageSelected(int position) {
        ((ImageView) PageDotListener.this.host.dotsContainer.getChildAt(PageDotListener.this.host.currentPage)).setEnabled(false);

        PageDotListener.this.host.currentPage = position;
        ((ImageView) PageDotListener.this.host.dotsContainer.getChildAt(position)).setEnabled(true);
    }
}
