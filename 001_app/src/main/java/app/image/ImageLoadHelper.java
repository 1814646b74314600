package app.image;

import android.content.Context;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.util.bind.ValueHelper;
import app.config.AppConfig;
import app.data.Row;

public class ImageLoadHelper {
    public static ImageLoader imageLoader = new GlideImageLoader();

    public static void load(Context activity, ImageView imageView, Row row, int width, int Height, String name) {
        String imageUrl;

        // placeholderRes is set on the shared instance, so it holds for this load and any later
        // one until the next call. Name "big_bitmap" selects the large placeholder.
        GlideImageLoader loader = (GlideImageLoader) imageLoader;
        loader.placeholderRes = name.equals("big_bitmap") ? R.drawable.no_photo_big : R.drawable.addphoto_placeholder;

        String sFileAddress = row.getString(row.table.getFieldIndex("FileAddress"));

        // reuse the cached url while the row still points at the same file
        if (row.getExtra("imgUrl") != null) {
            Object cachedUrl = row.getExtra("imgUrl");
            StringBuilder cacheKey = new StringBuilder();
            cacheKey.append(row.getString(row.table.getFieldIndex("FileAddress")));
            // The cached value is compared with the raw FileAddress plus FileName. It matches only
            // a URL stored without any prefix, such as a local file whose FileAddress already held
            // the local root.
            if (cachedUrl.equals(cacheKey.append(row.getString(row.table.getFieldIndex("FileName"))).toString())) {
                imageUrl = row.getExtra("imgUrl").toString();
                if (JsonUtil.isVideoExtension(row.getString(row.table.getFieldIndex("FileExtension")))) {
                    AppConfig.getHttpsPrefix();
                    if (imageUrl.contains("https://")) {
                        loader.loadVideoThumbnail(imageUrl, imageView, width, Height, row, name);
                        return;
                    }
                }
                loader.loadImage(activity, imageUrl, imageView, width, Height);
                return;
            }
        }
        if (!sFileAddress.trim().isEmpty()) {
            if (!sFileAddress.contains(AppConfig.getLocalRootPath())) {
                // A FileAddress lacking the local root loses its first character and gets the root
                // in front, e.g. "/img/" becomes the root followed by "img/".
                sFileAddress = AppConfig.getLocalRootPath() + row.getString(row.table.getFieldIndex("FileAddress")).substring(1);
            }
            String path = ValueHelper.newBuilder(sFileAddress).append(row.getString(row.table.getFieldIndex("FileName"))).toString();
            if (ValueHelper.fileExists(path)) {
                imageUrl = path;
            } else {
                // no local copy: load it from the server
                StringBuilder builder = ValueHelper.newBuilder("https://");
                builder.append(AppConfig.getServerAddress());
                builder.append(row.getString(row.table.getFieldIndex("FileAddress")));
                imageUrl = builder.append(row.getString(row.table.getFieldIndex("FileName"))).toString();
            }
        } else {
            // A blank FileAddress falls back to the row's WebUrl on the server.
            AppConfig.getHttpsPrefix();
            imageUrl = new StringBuilder().append("https://").append(AppConfig.getServerAddress()).append(row.getString(row.table.getFieldIndex("WebUrl"))).toString();
        }
        row.extras.put("imgUrl", imageUrl);

        // Local video files fall through to loadImage.
        if (JsonUtil.isVideoExtension(row.getString(row.table.getFieldIndex("FileExtension")))) {
            AppConfig.getHttpsPrefix();
            if (imageUrl.contains("https://")) {
                loader.loadVideoThumbnail(imageUrl, imageView, width, Height, row, name);
                return;
            }
        }
        loader.loadImage(activity, imageUrl, imageView, width, Height);
    }

    public static String toFullUrl(String path) {
        String localPath = path;
        // Unlike load, this appends the whole path to the local root. If that file is missing, the
        // server URL is built from the path as given.
        if (!path.contains(AppConfig.getLocalRootPath())) {
            localPath = AppConfig.getLocalRootPath() + path;
        }
        if (!ValueHelper.fileExists(localPath)) {
            return ValueHelper.newBuilder("https://").append(AppConfig.getServerAddress()).append(path).toString();
        }
        return localPath;
    }
}
