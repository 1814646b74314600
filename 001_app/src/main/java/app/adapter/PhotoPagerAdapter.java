/*
 * ViewPager adapter that shows one ImageView per row of table, plus a trailing add-photo page.
 * Each row image is loaded with Glide: a row with a fileAddress loads a local path, and other rows
 * get an https URL built from the row's webUrl and the configured server address. context, table
 * and clickListener are read directly by instantiateItem and getCount, so they must be set before
 * paging starts. Pages are matched by view identity: instantiateItem returns the view itself.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;

import androidx.viewpager.widget.PagerAdapter;

import app.config.AppConfig;
import app.data.Row;
import app.data.Table;
import app.util2.UiHelper;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
    public Context context;
    public Table table;
    public int selectedPosition;
    public View.OnClickListener clickListener;
    public List<Bitmap> bitmaps = new ArrayList<>();
    public int imageSize;

    @Override
    public Object instantiateItem(ViewGroup container, int index) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setOnClickListener(clickListener);
        //加号处理
        if (index >= table.getRowCount()) {
            DrawableTypeRequest<Integer> request = Glide.with(context).load(Integer.valueOf(R.drawable.camera_add2));
            request.centerCrop();
            request.placeholder(R.drawable.no_photo_big2);
            request.error(R.drawable.no_photo_big2);
            request.into(imageView);
            imageView.setTag("camera_add.png");
        } else {
            Row row = table.rows.get(index);
            String url;
            // A non-empty fileAddress means a local file. The path is fileAddress and fileName
            // joined with nothing between them, so any separator must already end fileAddress.
            if (!row.getString(row.table.getFieldIndex("fileAddress")).equals("")) {
                // 本地图片
                url = row.getString(row.table.getFieldIndex("fileAddress")) + row.getString(row.table.getFieldIndex("fileName"));
            } else {
                // 网络图片
                url = AppConfig.baseDir + row.getString(row.table.getFieldIndex("webUrl")).substring(1);
                // The joined path is the local base directory followed by webUrl without its first
                // character. It is then cut at one less than the local root path's length and
                // placed after the server address. For example, with a root path 4 characters
                // long, the first 3 characters are dropped.
                url = "https://" + AppConfig.getServerAddress() + url.substring(AppConfig.getLocalRootPath().length() - 1);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER);

            DrawableTypeRequest<String> request = Glide.with(context).load(url);
            // Both callbacks return false, so Glide goes on with its default handling: it sets the
            // image or shows the error drawable.
            request.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            });
            request.crossFade();
            // Memory and disk caching are both turned off, so every page load fetches the image
            // again. The 220dp override with centerCrop fixes the decoded size.
            request.skipMemoryCache(true);
            request.diskCacheStrategy(DiskCacheStrategy.NONE);
            request.override(UiHelper.dpToPx(220), UiHelper.dpToPx(220));
            request.centerCrop();
            request.placeholder(R.drawable.no_photo_big2);
            request.error(R.drawable.no_photo_big2);
            request.into(imageView);
            imageView.setOnClickListener(clickListener);
        }
        // destroyItem removes this same view object, since it is also the key returned to the
        // pager.
        container.addView(imageView,0);
        return imageView;
    }

    @Override
    public int getCount() {
        // This is one more than the row count, for the add page, so an empty table still shows one
        // page.
        return table.getRowCount() + 1;
    }
    @Override
    public void destroyItem(ViewGroup container, int index, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
