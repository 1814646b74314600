/*
 * Loads bitmaps for ImageViews one at a time on a worker Handler and shows them on the main
 * thread, with an in-memory LRU cache and a disk cache under the app cache directory. The worker
 * handles message 1 by decoding a local file or reading the disk cache, downloading through
 * HttpUploader when that yields nothing, then posts message 2 with the bitmap or null to
 * resultHandler. resultHandler takes the oldest activeRequests entry as the matching request, sets
 * the image if the view still wants that URL, then sends the next pending request. workerIdle,
 * activeRequests and fadeIn are shared by both handlers.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.collection.LruCache;

import app.util.bind.ValueHelper;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class ImageLoader {
    public Handler loadHandler;
    /**
     * pendingRequests is a stack, so the request pushed last is loaded first; activeRequests keeps
     * sent requests in send order, matched one-to-one with result messages.
     */
    public Stack<LoadRequest> pendingRequests = new Stack<>();
    public Queue<LoadRequest> activeRequests = new LinkedList<LoadRequest>();
    public boolean workerIdle = true;
    public static ImageLoader instance = null;
    public LruCache<String, Bitmap> memoryCache;
    public BitmapDiskCache diskCache;
    public static CurrentApplication app;
    /**
     * url is also the cache key; width and height both nonzero crop the bitmap to that size,
     * otherwise it keeps its decoded size.
     */
    public class LoadRequest {
        public String url;
        public ImageView target;
        public int width;
        public int height;
    }
    /**
     * Set after a fresh decode so the next image shown cross-fades; cleared once an image is
     * shown.
     */
    public boolean fadeIn = true;

    @SuppressLint("HandlerLeak")
    public class ImageLoadHandler extends Handler
    {
        public ImageLoadHandler(Looper loop)
        {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if( msg == null ) return;

            switch( msg.what ) {
                case 1:                // load message
                    Object src_obj=msg.obj;
                    Bitmap b=null;
                    // Any other object skips loading and falls through to post a null result.
                    if( src_obj!=null && src_obj instanceof LoadRequest) {
                        LoadRequest request = (LoadRequest)src_obj;
                        String src = request.url;

                        if( src==null ) return;
                        String src_lower = src.toLowerCase();
                        //for local source
                        String storageDirectory = Environment.getExternalStorageDirectory().toString().toLowerCase();

                        // Paths under external storage, compared in lower case, are decoded
                        // straight from the file; any other url is looked up in the disk cache.
                        if(src_lower.contains(storageDirectory)) {
                            BitmapFactory.Options option = new BitmapFactory.Options();
                            option.inSampleSize = 1;
                            option.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(src, option);
                            int cost = option.outHeight*option.outWidth*4;
                            // One sample step per 2,000,000 bytes at 4 bytes per pixel: a
                            // 2000×1500 image costs 12,000,000 and gets inSampleSize 6, while
                            // anything under 2,000,000 gives 0, which BitmapFactory treats as 1.
                            option.inSampleSize = cost/2000000;
                            option.inJustDecodeBounds = false;
                            b = BitmapFactory.decodeFile(src, option);
                            if(request.width!=0 && request.height!=0) {
                                b = ThumbnailUtils.extractThumbnail(b, request.width, request.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                fadeIn = true;
                            }

                        } else {

                            //for remote url source
                            b = diskCache.get(src);
                        }

                        if( b==null ) {
                            try {
                                byte[] data = null;

                                try {
                                    // The download is a multipart POST with no parts; any failure
                                    // is swallowed and leaves data null, so b stays null.
                                    data = new HttpUploader(src).upload();
                                } catch (Exception ex) {
                                    // download failed, data stays null
                                }

                                if (data != null) {
                                    // decode the downloaded data, halving large images
                                    BitmapFactory.Options option = new BitmapFactory.Options();
                                    option.inSampleSize = 1;
                                    option.inJustDecodeBounds = true;
                                    BitmapFactory.decodeByteArray(data, 0, data.length, option);
                                    int cost = option.outHeight * option.outWidth * 4;
                                    // Only halving here: 800×600 costs 1,920,000, over 1,200,000,
                                    // so it decodes at 400×300.
                                    if (cost > 1200000) {
                                        option.inSampleSize = 2;
                                    }
                                    option.inJustDecodeBounds = false;
                                    b = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                                    if (request.width != 0 && request.height != 0) {
                                        b = ThumbnailUtils.extractThumbnail(b, request.width, request.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                    }

                                    if ( b!=null) {
                                        try {
                                            if(request.width!=0 && request.height!=0) {
                                                // Cropped bitmaps are cached under the url with
                                                // width and height appended, so "a.jpg" at 100×50
                                                // becomes "a.jpg10050".
                                                diskCache.put(src+request.width+request.height, b);
                                                memoryCache.put(src+request.width+request.height, b);
                                            } else {
                                                diskCache.put(src, b);
                                                memoryCache.put(src, b);
                                            }
                                            fadeIn = true;
                                        } catch (OutOfMemoryError ex) {
                                        }
                                    }
                                }
                            } catch (OutOfMemoryError ex) {
                                // Running out of memory while decoding ends in a null result
                                // instead of an error.
                                b = null;
                            }
                        } else {
                            // A bitmap found locally or on disk goes into the memory cache only if
                            // that key is absent, so existing entries are kept.
                            if(request.width!=0 && request.height!=0) {
                                if( memoryCache.get(src+request.width+request.height)==null) {
                                    memoryCache.put(src+request.width+request.height, b);
                                }
                            } else {
                                if( memoryCache.get(src)==null) {
                                    memoryCache.put(src, b);
                                }
                            }
                        }
                    }
                    // Sends message 2 back to the main thread with the bitmap or null.
                    if( resultHandler!=null) {
                        Message dst_msg=resultHandler.obtainMessage(2, b);
                        resultHandler.sendMessage(dst_msg);
                    }
                    break;
                case 3:                // terminate message
                    // Message 3 stops the worker's looper, ending its loop.
                    Looper.myLooper().quit();
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler resultHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if( msg!=null && msg.what==2 ) {
                // Takes the request this result belongs to; remove() throws if the queue is empty.
                LoadRequest request = activeRequests.remove();
                if(request!=null && request.target!=null && request.target.getTag()!=null
                        && request.url!=null
                        && msg.obj instanceof Bitmap && msg.obj!=null) {
                    Bitmap photo = (Bitmap) msg.obj;
                    // The view's tag must still equal the url, so a view reused for another image
                    // is not overwritten by a late result.
                    if( request.url.equals((String) request.target.getTag())) {
                        setImage(request.target, photo, fadeIn);
                        fadeIn = false;
                    }
                }
            }
            // Idle whatever the result, then at most one pending request is sent, keeping one load
            // in flight.
            workerIdle = true;

            if(loadHandler!=null && workerIdle && pendingRequests.size()>0 ) {
                LoadRequest request = pendingRequests.pop();
                Message work_msg = loadHandler.obtainMessage(1, request);
                loadHandler.sendMessage(work_msg);
                workerIdle = false;
                activeRequests.add(request);
            }
        }
    };

    public ImageLoader(Context context) {
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes; capped at 32, an eighth gives at most 4,194,304 bytes,
        // and sizeOf counts bitmap bytes so both use the same unit.
        int memClass = mgr.getMemoryClass();
        if(memClass>32)
            memClass=32;
        int memoryAvail = (memClass*1024*1024)/8;
        memoryCache = new LruCache<String, Bitmap>(memoryAvail) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes()*value.getHeight();
            }
        };

        String cachePath = context.getCacheDir().getPath();
        File rootDirectory = new File(ValueHelper.appendTwoReturn(ValueHelper.newBuilder(cachePath), File.separator, "thumbnails"));
        if(!rootDirectory.exists())
            rootDirectory.mkdir();
        // A thumbnails folder that cannot be made or written leaves diskCache null; otherwise it
        // is limited to 20 MB.
        if(rootDirectory.isDirectory() && rootDirectory.canWrite())
            diskCache = new BitmapDiskCache(rootDirectory, 20 * 1024 * 1024);
        else
            diskCache = null;
    }

    private void setImage(ImageView target, Bitmap image, boolean fadeIn) {
        // With fadeIn, a 300 ms cross-fade runs from a transparent layer to the bitmap; without it
        // the bitmap is set at once.
        if (fadeIn) {
            TransitionDrawable drawable = new TransitionDrawable(
                    new Drawable[] {
                            new ColorDrawable(android.R.color.transparent),
                            new BitmapDrawable(image) });

            drawable.setCrossFadeEnabled(true);
            target.setImageDrawable(drawable);
            drawable.startTransition(300);
        } else {
            target.setImageBitmap(image);
        }
    }
}
