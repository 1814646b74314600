/*
 * A thumbnail cell in a lazily bound media list. bindItem records the position and row, then calls
 * load. At position 0, load shows a camera-switch icon. At any other position it loads the row's
 * image into switchView and shows a badge when the FileExtension is a video type. The context must
 * be a MainActivity, since the constructor casts it.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.adapter.DelayBindListAdapter;
import app.data.Row;
import app.image.ImageLoadHelper;
import app.main.MainActivity;
import d.t.JsonUtil;

public class PhotoThumbItem extends RelativeLayout implements DelayBindRecyclerView.LazyItem {

    public int mediaType;
    public MainActivity uploader;
    public ImageView thumbView, switchView, extensionBadge;
    public DelayBindListAdapter.OnItemClickListener deleteListener = null;
    public boolean loaded = true;
    public Row row;

    /**
     * Builds a ContractItemView subclass instance and runs onFinishInflate by hand, because
     * nothing inflates it from XML. It then attaches the delete listener.
     */
    public static PhotoThumbItem create(Context context, DelayBindListAdapter.OnItemClickListener deleteListener) {
        ContractItemView view = new ContractItemView(context);
        view.onFinishInflate();
        view.setDeleteListener(deleteListener);
        return view;
    }

    public PhotoThumbItem(Context context) {
        super(context);
        this.uploader = (MainActivity) context;
    }

    @Override
    public void bindItem(int position, Row data, boolean isSelected) {
        this.mediaType = position;
        this.row = data;
        load();
    }

    @Override
    public void load() {
        if (mediaType == 0) {
            this.switchView.setImageResource(R.drawable.camera_switch);
            this.thumbView.setVisibility(View.GONE);
            this.extensionBadge.setVisibility(GONE);
        } else {
            this.thumbView.setVisibility(View.VISIBLE);
            this.extensionBadge.setVisibility(
                    JsonUtil.isVideoExtension(row.getString(row.table.getFieldIndex("FileExtension")))
                            ? View.VISIBLE : GONE
            );

            // Requests a 70 by 70 image for the row under the "small_bitmap" key, passing the
            // activity.
            ImageLoadHelper.load(
                    uploader,
                    switchView,
                    row,
                    70,
                    70,
                    "small_bitmap"
            );
        }
        this.loaded = false;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public void setDeleteListener(DelayBindListAdapter.OnItemClickListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Fires only for a true state with a listener set. The listener receives the row from the last
     * bindItem, which is null before any bind.
     */
    public void notifyDelete(boolean state) {
        if (state) {
            if (deleteListener != null) {
                deleteListener.onItemClick(row);
            }
        }
    }
}
