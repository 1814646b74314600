package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import app.util2.UiHelper;
import app.config.AppConfig;
import app.data.Row;
import app.sales.query.SalesQueries;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;

public class GlideImageLoader implements ImageLoader {
    public int placeholderRes;

    public void loadImage(Context activity, String path, ImageView imageView, int width, int Height) {
        Object model = path;
        BitmapRequestBuilder<?, Bitmap> request;
        // An empty path or "noImage" loads the placeholder resource itself.
        if (!path.isEmpty() && !path.equals("noImage")) {
            if (width < 0 || Height < 0) {
                // no target size: load the whole bitmap, scaled down when larger than 4096 px
                RequestManager requestManager = Glide.with(activity);
                AppConfig.getHttpsPrefix();
                BitmapRequestBuilder<Object, Bitmap> bitmapRequest = requestManager.load(!path.contains("https://") ? Uri.fromFile(new File(path)) : model).asBitmap();
                bitmapRequest = bitmapRequest.skipMemoryCache(true);
                bitmapRequest = bitmapRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
                bitmapRequest = bitmapRequest.placeholder(placeholderRes).error(placeholderRes);
                // A SimpleTarget built without a size asks Glide for the original size, so the
                // bound is applied here with AppConfig.scaleBitmap rather than by the view.
                bitmapRequest.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                        Bitmap bitmap = resource;

                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        if (bitmapWidth > 4096 || bitmapHeight > 4096) {
                            bitmap = AppConfig.scaleBitmap(bitmap, 4096, 4096);
                        }
                        imageView.setImageBitmap(bitmap);
                    }
                });
                return;
            }
            RequestManager requestManager = Glide.with(activity);
            AppConfig.getHttpsPrefix();
            BitmapRequestBuilder<Object, Bitmap> sized = requestManager.load(!path.contains("https://") ? Uri.fromFile(new File(path)) : model).asBitmap();
            sized = sized.skipMemoryCache(true);
            sized = sized.diskCacheStrategy(DiskCacheStrategy.NONE);
            // Example: width 100 and Height 50 dp are converted with UiHelper.dpToPx, and the
            // bitmap is then center-cropped to exactly those pixels.
            sized = sized.override(UiHelper.dpToPx((float) width), UiHelper.dpToPx((float) Height));
            sized = sized.centerCrop();
            request = sized.placeholder(placeholderRes).error(placeholderRes);
        } else {
            request = Glide.with(activity).load(Integer.valueOf(placeholderRes)).asBitmap().placeholder(placeholderRes);
        }
        request.into(imageView);
    }

    public void loadVideoThumbnail(final String path, final ImageView imageView, final int width, final int Height, final Row row, final String name) {
        // A bitmap already stored in the row under name is shown with no new work. onNext below
        // stores under "big_bitmap" and "small_bitmap", so only those names can hit.
        if (row.getExtra(name) != null) {
            imageView.setImageBitmap((Bitmap) row.getExtra(name));
            return;
        }
        imageView.setImageResource(this.placeholderRes);
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // the first frame is read in the background and shown on the main thread
        Observable.create(emitter -> {
            // An empty header map is passed with the URL; setting the source and reading the frame
            // both block, hence the io scheduler.
            retriever.setDataSource(path, new HashMap());
            Bitmap frameAtTime = retriever.getFrameAtTime();
            emitter.onNext(frameAtTime);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(Object result) {
                Bitmap bitmap = (Bitmap) result;
                // The uncropped frame goes under "big_bitmap". The one shown goes under
                // "small_bitmap", cropped to the dp size when both sizes are non-negative. A later
                // call with "big_bitmap" therefore shows the uncropped frame.
                row.extras.put("big_bitmap", bitmap);
                if (width >= 0 && Height >= 0) {
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, UiHelper.dpToPx((float) width), UiHelper.dpToPx((float) Height));
                }
                imageView.setImageBitmap(bitmap);
                row.extras.put("small_bitmap", bitmap);
            }

            @Override
            public void onError(Throwable e) {
                SalesQueries.writeLog("获取网络视频缩略图错误", e.getMessage());
            }

            @Override
            public void onComplete() {
                // release() may declare a checked exception; sneakyThrow rethrows it unchecked so
                // it fits this callback's signature.
                try {
                    retriever.release();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }
}
