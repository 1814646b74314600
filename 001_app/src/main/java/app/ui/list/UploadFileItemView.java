/*
 * Shows an uploaded file as a thumbnail with a video badge, loading both as soon as a Row is
 * bound. create builds a ContractMediaView and inflates it by calling onFinishInflate directly.
 * bindItem stores the row and calls load, which needs imageView, badgeView and item to be set.
 */
package app.ui.list;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;

import d.t.JsonUtil;

import app.image.ImageLoadHelper;
import app.data.Row;
import app.main.MainActivity;

public class UploadFileItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
    public ImageView imageView;
    public ImageView badgeView;
    public Row item;
    public MainActivity host;

    public UploadFileItemView(Context context) {
        super(context);
        // The constructor casts its context, so this view can only be created with a MainActivity
        // context; any other context throws ClassCastException.
        host = (MainActivity) context;
    }

    @Override
    public void bindItem(int index, Row data, boolean last) {
        item = data;
        load();
    }

    @Override
    public boolean isLoaded() {
        // Always true, since bindItem loads right away instead of deferring the load.
        return true;
    }

    @Override
    public void load() {
        // The badge shows only when JsonUtil.isVideoExtension accepts the FileExtension field value.
        badgeView.setVisibility(JsonUtil.isVideoExtension(item.getString(item.table.getFieldIndex("FileExtension"))) ? VISIBLE : GONE);
        // Requests a 70 by 70 image for the row under the "small_bitmap" key.
        ImageLoadHelper.load(host, imageView, item, 70, 70, "small_bitmap");
    }

    public static UploadFileItemView create(Context activity) {
        ContractMediaView item = new ContractMediaView(activity);
        item.onFinishInflate();
        return item;
    }
}
