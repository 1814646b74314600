/*
 * Keeps the owner's index field equal to the banner's selected position; clicks on an item do
 * nothing.
 */
package app.customer.ui;

import app.banner.ImageBanner;

public class SeekBarListener implements ImageBanner.OnBannerClickListener {
    public final PhotoCaptureFragment owner;

    public SeekBarListener(PhotoCaptureFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClicked(int position) {
    }

    @Override
    public void onItemSelected(int i) {
        owner.index = i;
    }
}
