package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.widget.ImageView;

import f.e.a.e_2;
import f.e.a.g_2;
import f.e.a.k_2;
import app.util2.UiHelper;
import app.config.AppConfig;
import app.data.Row;
import app.sales.query.SalesQueries;

import g.a.f_2;

import java.io.File;
import java.util.HashMap;

public class GlideImageLoader implements ImageLoader {
    public int placeholderRes;

    public void loadImage(Context activity, String path, ImageView imageView, int width, int Height) {
        Object model = path;
        f.e.a.b request;
        if (!path.isEmpty() && !path.equals("noImage")) {
            // A negative width or height means no target size was given.
            if (width < 0 || Height < 0) {
                // no target size: load the whole bitmap, scaled down when larger than 4096 px
                k_2 requestManager = g_2.b(activity);
                AppConfig.getHttpsPrefix();
                // Anything without the https prefix is treated as a local file path.
                e_2 bitmapRequest = requestManager.a(!path.contains("https://") ? Uri.fromFile(new File(path)) : model).d();
                bitmapRequest.p = false;
                bitmapRequest.t = f.e.a.o.i.b.NONE;
                bitmapRequest.l = bitmapRequest.k = placeholderRes;
                bitmapRequest.a(new f.e.a.s.g.g_2<Bitmap>() {
                    @Override
                    public void a(Object resource, f.e.a.s.f.c_2 transition) {
                        Bitmap bitmap = (Bitmap) resource;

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
            k_2 requestManager = g_2.b(activity);
            AppConfig.getHttpsPrefix();
            request = requestManager.a(!path.contains("https://") ? Uri.fromFile(new File(path)) : model).d();
            request.p = false;
            request.t = f.e.a.o.i.b.NONE;
            // The width and height are given in dp and converted to pixels for the request size.
            request.a_5(UiHelper.dpToPx((float) width), UiHelper.dpToPx((float) Height));
            request.c();
            request.l = request.k = placeholderRes;
        } else {
            // An empty path or "noImage" shows only the placeholder.
            request = g_2.b(activity).a(Integer.valueOf(placeholderRes)).d();
            request.k = placeholderRes;
        }
        request.a(imageView);
    }

    public void loadVideoThumbnail(final String path, final ImageView imageView, final int width, final int Height, final Row row, final String name) {
        // A bitmap cached on the row under this name skips the retrieval; rows loaded as
        // "big_bitmap" find the full frame stored below.
        if (row.getExtra(name) != null) {
            imageView.setImageBitmap((Bitmap) row.getExtra(name));
            return;
        }
        imageView.setImageResource(this.placeholderRes);
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // the first frame is read in the background and shown on the main thread
        g.a.b.a(emitter -> {
            retriever.setDataSource(path, new HashMap());
            Bitmap frameAtTime = retriever.getFrameAtTime();
            g.a.l.e.a.b.a createEmitter = (g.a.l.e.a.b.a) emitter;
            createEmitter.a(frameAtTime);
            createEmitter.c();
        }).b(g.a.n.a.b_3).a(g.a.h.a.a.a()).a(new f_2() {
            @Override
            public void a(g.a.i.b disposable) {
            }

            @Override
            public void b(Object result) {
                Bitmap bitmap = (Bitmap) result;
                // The full-size frame is cached as "big_bitmap" before any cropping, and the shown
                // copy is cached as "small_bitmap".
                row.extras.put("big_bitmap", bitmap);
                if (width >= 0 && Height >= 0) {
                    // Crops the frame to the target size, which is converted from dp to pixels.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, UiHelper.dpToPx((float) width), UiHelper.dpToPx((float) Height));
                }
                imageView.setImageBitmap(bitmap);
                row.extras.put("small_bitmap", bitmap);
            }

            @Override
            public void a(Throwable e) {
                SalesQueries.writeLog("获取网络视频缩略图错误", e.getMessage());
            }

            @Override
            public void a() {
                // The retriever is released only on completion, so an error skips this release.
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
