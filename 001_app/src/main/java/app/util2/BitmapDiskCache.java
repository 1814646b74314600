package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A disk cache for bitmaps. Each time a value is accessed, it is moved to the
 * head of a queue. When the cache holds more than 64 entries or more than
 * {@code maxSize} bytes, the least recently accessed entries are evicted and
 * their files deleted.
 */
public class BitmapDiskCache {

    public int entryCount = 0;
    public int totalSize = 0;

    public long maxSize = 5 * 1024 * 1024; // 5M

    public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    public int quality = 70;

    public final File directory;

    /**
     * The third constructor argument makes the map access-ordered, so iteration starts at the
     * least recently used entry, and trimToSize evicts that one first. Steps that touch several
     * members also lock on this map.
     */
    public final Map<String, String> entries = Collections
            .synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));

    /**
     * Creates a new instance of the {@link BitmapDiskCache} with the given
     * directory and max size limitation.
     */
    public BitmapDiskCache(final File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    public static String cacheFilePath(final File directory, String key) {
        try {
            // Removing "*" and URL-encoding the key turns any key into one flat file name inside
            // directory. The result is null only if UTF-8 is unsupported.
            return directory.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode(key.replace("*", ""), "UTF-8");
        } catch (final UnsupportedEncodingException ignored) {
            return null;
        }
    }

    /**
     * Returns the bitmap cached for {@code key}, or null if there is none or it
     * cannot be decoded. If a value was returned, it is moved to the head of
     * the queue.
     */
    public Bitmap get(String key) {
        String cacheFilePath;
        synchronized (entries) {
            try {
                cacheFilePath = entries.get(key);
                if (cacheFilePath == null) {
                    cacheFilePath = cacheFilePath(directory, key);
                    // A file left on disk by an earlier instance is adopted into the index the
                    // first time its key is asked for.
                    if (new File(cacheFilePath).exists()) {
                        recordEntry(key, cacheFilePath);
                    } else {
                        return null;
                    }
                }
                return BitmapFactory.decodeFile(cacheFilePath);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
    }

    public final void trimToSize() {
        // At most four entries are evicted per call, so the cache can stay over its limits until
        // later puts trim it further.
        for (int i = 0; i < 4; i++) {

            if (entryCount > 64 || totalSize > maxSize) {
                final Map.Entry<String, String> toEvict = entries.entrySet().iterator().next();
                // The size is read before the file is deleted, because a deleted file reports
                // length 0.
                long deleted = (new File(toEvict.getValue()).length());
                entries.remove(toEvict.getKey());
                (new File(toEvict.getValue())).delete();
                entryCount = entries.size();

                totalSize -= deleted;
            }
        }
    }

    /**
     * Caches {@code bitmap} for {@code key} if the key is not cached yet. The
     * value is moved to the head of the queue.
     */
    public void put(String key, Bitmap bitmap) {
        synchronized (entries) {
            // A key that is already cached is never overwritten. A new bitmap for it is dropped.
            if (entries.get(key) == null) {
                try {
                    String cacheFilePath = cacheFilePath(directory, key);
                    if (saveBitmap(bitmap, cacheFilePath)) {
                        recordEntry(key, cacheFilePath);

                        // Evict the least recently used entries when over the limits.
                        trimToSize();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public final void recordEntry(String key, String cacheFilePath) {
        entries.put(key, cacheFilePath);
        entryCount = entries.size();
        // totalSize counts the compressed bytes on disk, not the decoded bitmap's memory.
        totalSize += (new File(cacheFilePath)).length();
    }

    public final boolean saveBitmap(Bitmap bitmap, String path) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path), 4096);
            return bitmap.compress(compressFormat, quality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

}
