package app.util2;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.ixrilor.fenxiao.application.CurrentApplication;

/** Files of the app: its storage folder, copies, deletes and downloads. */
public class FileUtils {

    /** Root of the shared storage, ending with a separator. */
    public static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    /**
     * In milliseconds, applied to the connect and to each read separately.
     */
    public static final int TIMEOUT = 20000;

    /** Told how many bytes of a download have arrived. */
    public interface ProgressListener {
        void onProgress(int byteLoaded, int totalByte);
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free bytes of the storage the app writes to. */
    public static long getAvailableStorage() {
        // Falls back to the app's private folder when shared storage is not mounted.
        File dir = isSdCardMounted() ? Environment.getExternalStorageDirectory()
                : CurrentApplication.getInstance().getFilesDir();
        StatFs stat = new StatFs(dir.getPath());
        // Both factors are long, so large volumes do not overflow.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("#.00");
        // Whole bytes below 1024, two decimals above. For example, 1536 gives "1.50K" and 5242880
        // gives "5.00M". Negative sizes fall into the first branch.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024.0) + "K";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / 1048576.0) + "M";
        }
        return format.format(size / 1073741824.0) + "G";
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Creates the empty file and its folders. */
    public static boolean createFile(String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try {
            // False when the file already exists or cannot be created.
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /** Deletes the file and then each parent folder that it leaves empty. */
    public static void deleteWithParents(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        File dir = file.getParentFile();
        while (dir != null) {
            String[] left = dir.list();
            // Stops at the first folder that cannot be listed, still holds entries or cannot be
            // deleted. Otherwise it climbs toward the root.
            if (left == null || left.length > 0 || !dir.delete()) {
                break;
            }
            dir = dir.getParentFile();
        }
    }

    /** Deletes the folder with everything in it. */
    public static void deleteDirectory(File dir) {
        cleanDirectory(dir);
        dir.delete();
    }

    /** Deletes everything in the folder and keeps the folder. */
    public static void cleanDirectory(File dir) {
        File[] children = dir.listFiles();
        // Null when dir is not a folder or cannot be read; then nothing is deleted.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteDirectory(child);
            } else {
                child.delete();
            }
        }
    }

    /** The private copy of a photo, named by its attachment id. */
    public static File cachedImage(UUID id) {
        return new File(CurrentApplication.getInstance().getFilesDir(), id.toString() + ".jpg");
    }

    public static void copyToFilesDir(File source, UUID id) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            writeStreamToFile(in, cachedImage(id).getAbsolutePath());
        }
    }

    public static boolean deleteCachedImage(UUID id) {
        return cachedImage(id).delete();
    }

    /** An output stream to the file, its folders created first. */
    public static FileOutputStream createOutputStream(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return new FileOutputStream(file);
    }

    public static void writeStreamToFile(InputStream in, String path) throws IOException {
        // The input stream is closed here too, even when the write fails.
        try (OutputStream out = createOutputStream(new File(path))) {
            copy(in, out, 0, null);
        } finally {
            in.close();
        }
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        try (OutputStream out = createOutputStream(file)) {
            out.write(bytes);
        }
    }

    public static void copy(InputStream in, OutputStream out, int total, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        int loaded = 0;
        int n;
        // read returns -1 at the end of the stream. total is only passed through to the listener,
        // and 0 or -1 means unknown.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            loaded += n;
            if (listener != null) {
                listener.onProgress(loaded, total);
            }
        }
    }

    // ------------------------------------------------------------------ downloads

    /** Downloads the url into the file (a temporary file until complete). */
    public static void download(String url, String path, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        File target = new File(path);
        // Bytes go to path + ".tmp" first, so a broken download never replaces an existing target.
        // On failure the .tmp file is left behind.
        File part = new File(path + ".tmp");
        try (InputStream in = connection.getInputStream(); OutputStream out = createOutputStream(part)) {
            copy(in, out, connection.getContentLength(), listener);
        } finally {
            connection.disconnect();
        }
        // The old target is removed so the rename can take its place.
        if (target.exists()) {
            target.delete();
        }
        if (!part.renameTo(target)) {
            throw new IOException("无法保存文件：" + path);
        }
    }

    /**
     * Downloads off the calling thread and waits for it; the download's own failure (a missing
     * file, an unknown host...) is thrown as it is.
     */
    public static void downloadFile(final String url, final String path) throws Exception {
        Future<?> task = CurrentApplication.threadPool.submit(() -> {
            download(url, path, null);
            return null;
        });
        try {
            // Waits at most 120 seconds and then throws TimeoutException; the download itself is
            // not cancelled.
            task.get(120, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The task's own exception is rethrown unwrapped. A cause that is an Error stays
            // wrapped in the ExecutionException.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    /** Downloads with a progress report; false when it failed. */
    public static boolean downloadWithProgress(Context context, String url, String path, ProgressListener listener) {
        try {
            download(url, path, listener);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads with the progress shown in the progress dialog. A relative target is a name under
     * the app folder; a downloaded .apk is handed to the installer. False when it failed.
     */
    public static boolean downloadWithDefaultListener(Context context, String url, String path) {
        // An absolute path is used as it is. For example, "update" with a url ending in ".APK"
        // becomes storageRoot + packageName + "/update.apk".
        String target = path.startsWith(File.separator) ? path
                : storageRoot + AppUtils.packageName + File.separator + path
                + (url.toLowerCase().endsWith(".apk") ? ".apk" : "");
        UiHelper.showLoading(context, "下载", "正在下载，请稍候......");
        try {
            download(url, target, (loaded, total) -> {
                // Skipped when the length is unknown (-1), which also avoids dividing by zero.
                // 100L keeps loaded * 100 from overflowing int; 512000 of 1024000 shows "50%
                // (500K/1000K)".
                if (total > 0) {
                    UiHelper.showProgress(String.format("正在下载 %1$s%% (%2$sK/%3$sK)",
                            100L * loaded / total, loaded / 1024, total / 1024));
                }
            });
        } catch (IOException e) {
            // The progress dialog is dismissed on both the failure and the success path.
            UiHelper.dismissProgress();
            return false;
        }
        UiHelper.dismissProgress();
        // Only a target ending in .apk is handed to the installer.
        if (target.endsWith(".apk")) {
            AppUtils.installApk(target);
        }
        return true;
    }

    // ---- the same under the names other callers use ----

    /** Same as {@link FileUtils#storageRoot}. */
    public static final String rootPath = storageRoot;

    /** Same as {@link FileUtils.ProgressListener}. */
    public interface ProgressCallback extends ProgressListener {
    }

    /** Same as {@link FileUtils#fileExists}. */
    public static boolean isEmptyString(String path) {
        // True when the path is not null and the file exists.
        return fileExists(path);
    }

    /** Same as {@link FileUtils#downloadWithDefaultListener}. */
    public static boolean downloadFile(Context context, String url, String path) {
        return downloadWithDefaultListener(context, url, path);
    }
}
