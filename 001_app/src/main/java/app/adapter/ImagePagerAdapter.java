/*
 * Pages through a list of bitmaps. A zoomable PinchImageView is created for each page on demand
 * and removed when the pager discards that page. The page view itself is the key object, so an
 * identity comparison matches pages to views.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixrilor.android.control.PinchImageView;

import app.config.AppConfig;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    public Context context;
    public List<Bitmap> bitmaps;
    public ViewPager pager;
    public ImagePagerAdapter(Context context,List<Bitmap> bitmaps) {
        this.context=context;
        this.bitmaps=bitmaps;
    }

    @Override
    public int getCount() {
        // A null list shows no pages, which also keeps instantiateItem from reaching the list.
        return bitmaps == null ? 0 : bitmaps.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new PinchImageView(this.context);
        // Out-of-range or null entries leave the page blank. Otherwise, once pager is set, the
        // bitmap is scaled to the pager's size minus 10 pixels each way; for example, a 1080x1920
        // pager gives 1070x1910.
        if (this.bitmaps.size() > position && this.bitmaps.get(position) != null) {
            // scale to the pager size when the pager is known
            imageView.setImageBitmap(pager != null
                    ? AppConfig.scaleBitmap(this.bitmaps.get(position), this.pager.getWidth() - 10, this.pager.getHeight() - 10)
                    : this.bitmaps.get(position));
        }

        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

}
