/*
 * Prepares photos and other media for the app. saveCompressedImage writes raw image bytes to a
 * path and decodes them downsampled by calculateInSampleSize to about 392000 pixels. It then turns
 * the image upright with rotateByExif and re-encodes it as JPEG into one shared temp file. The two
 * gallery methods register finished image or video files with MediaStore. All state is static and
 * shared by every caller.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import app.config.AppConfig;
import app.main.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageUtil {

    /**
     * Every call to saveCompressedImage overwrites this single file, so a caller must use or copy
     * the result before the next compression.
     */
    public static String tempFilePath = AppConfig.baseDir + "temp.jpg";      //图片临时存储路径
    /**
     * Holds the source paths passed to saveCompressedImage, not the temp file. An entry is
     * appended on each call whose write produced a file, duplicates included, and nothing here
     * removes entries.
     */
    public static List<String> compressedPaths = new ArrayList<String>();   //已压缩的图片列表

    /**
     * 计算缩放比例
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxPixel) {
        // Reads the bounds filled by an earlier inJustDecodeBounds decode; -1 for either limit
        // means that limit is not applied. Example with a 4000x3000 image, maxWidth -1 and
        // maxPixel 392000: 12000000/392000 is about 30.6, and its root 5.53 rounds up to 6.
        // maxRatio stays 128, so 6 is kept, and the power-of-two step raises it to 8, giving a
        // 500x375 decode.
        int w = options.outWidth;
        int h = options.outHeight;
        int inSampleSize = 1;
        if (maxPixel == -1) {
            inSampleSize = 1;
        } else {
            // Side scale needed so that w*h divided by inSampleSize squared fits under maxPixel,
            // rounded up.
            double a = 1.0D * w * h / maxPixel;
            inSampleSize = (int) Math.ceil(Math.sqrt(a));
        }
        int maxRatio;
        if (maxWidth == -1) {
            maxRatio = 128;
        } else {
            // Largest whole factor that still keeps both sides at or above maxWidth; for a
            // 3000x2000 image and maxWidth 1000 it is min(3, 2) = 2.
            double maxNumOfPixels = 1.0D * w / maxWidth;
            double maxNumOfPixels2 = 1.0D * h / maxWidth;
            maxRatio = (int) Math.min(Math.floor(maxNumOfPixels), Math.floor(maxNumOfPixels2));
        }
        // A width limit replaces the pixel-based factor whenever its ratio is not smaller; with
        // neither limit set, the factor is forced to 1.
        if (maxRatio >= inSampleSize) {
            if (maxPixel != -1 || maxWidth != -1) {
                if (maxWidth != -1) {
                    inSampleSize = maxRatio;
                }
            } else {
                inSampleSize = 1;
            }
        }

        // Factors up to 8 are raised to the next power of two, so 3 becomes 4 and 6 becomes 8.
        // Larger ones are rounded up to a multiple of 8, so 20 becomes 24.
        if (inSampleSize <= 8) {
            int tmp;
            for (tmp = 1; tmp < inSampleSize; tmp <<= 1) {
            }
            inSampleSize = tmp;
        } else {
            inSampleSize = (inSampleSize + 7) / 8 * 8;
        }
        return inSampleSize;
    }

    /**
     * Returns the compressed temp file. If the write left no file at imagePath, it returns that
     * non-existent File instead. If decoding fails before the temp file is created, it returns
     * null.
     */
    public static File saveCompressedImage(byte[] bytes, String imagePath) {
        File file = new File(imagePath);
        try {
            // Write failures are only printed; the exists check below decides whether compression
            // runs at all.
            FileUtils.writeBytes(file, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (file.exists()) {
            file = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so the sample size is chosen before
                // any pixel memory is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                options.inSampleSize = calculateInSampleSize(options, -1, 392000);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                if (bitmap == null)
                    throw new IOException("Cannot decode image: " + imagePath);
                //保存压缩后的图片
                bitmap = rotateByExif(bitmap, imagePath);
                // The temp directory is created only one level deep, because mkdir does not create
                // missing parent directories.
                File tempFileDir = new File(AppConfig.baseDir);
                if (!tempFileDir.exists())
                    tempFileDir.mkdir();
                file = new File(ImageUtil.tempFilePath);
                FileOutputStream out = new FileOutputStream(file);
                // Written as JPEG at quality 90; flush and close run only when compress reports
                // success.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    out.flush();
                    out.close();
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached even when decoding failed and the exception was only printed.
            compressedPaths.add(imagePath);
        }
        return file;
    }

    /**
     * Takes the angle from the EXIF orientation tag only for the three pure rotations. A missing
     * or unreadable tag, normal orientation and mirrored orientations leave the bitmap unchanged.
     * When rotating, a new filtered bitmap is returned, with width and height swapped for 90 and
     * 270 degrees.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, String imagePath) {
        ExifInterface exif = null;
        try {
            // A failed read leaves exif null, which is treated the same as no rotation.
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
        }
        int angle = 0;
        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (ori != -1) {
                if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
                    angle = 180;
                } else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
                    angle = 90;
                } else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
                    angle = 270;
                }
            }
        }
        if (angle != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(angle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return bitmap;
    }

    /**
     * Requires UiHelper.currentActivity to be a MainActivity, since its resolver is reached
     * through that cast. The file name is used as the title, and no description is given.
     */
    public static void insertImageToGallery(File file) {
        try {
            MediaStore.Images.Media.insertImage(((MainActivity) UiHelper.currentActivity).getContentResolver(),
                    file.getAbsolutePath(), file.getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the MediaStore row by hand: the three date columns share one timestamp, the MIME type
     * is fixed to video/mp4 whatever the file holds, and DATA points at the absolute path. The
     * returned content Uri is then broadcast for a media scan.
     */
    public static void insertVideoToGallery(Context context, File videoFile) {
        ContentResolver resolver = context.getContentResolver();
        long dataTaken = System.currentTimeMillis();
        ContentValues modelVideo = new ContentValues();
        modelVideo.put(MediaStore.Video.Media.TITLE, videoFile.getName());
        modelVideo.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        modelVideo.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
        modelVideo.put(MediaStore.Video.Media.DATE_TAKEN, dataTaken);
        modelVideo.put(MediaStore.Video.Media.DATE_MODIFIED, dataTaken);
        modelVideo.put(MediaStore.Video.Media.DATE_ADDED, dataTaken);
        modelVideo.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        modelVideo.put(MediaStore.Video.Media.SIZE, videoFile.length());
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, modelVideo);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
}
