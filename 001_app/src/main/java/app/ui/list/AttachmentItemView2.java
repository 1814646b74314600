/*
 * Shows one attachment row as a thumbnail, with optional video and delete icons, for a recycler
 * that binds items lazily. bindItem stores the row and immediately calls load. load sets icon
 * visibility from the row's fields and passes the thumbnail to ImageLoadHelper. A delete is
 * reported outward through notifyDelete, which forwards the bound row to the listener that create
 * installs.
 */
package app.ui.list;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;

import d.t.JsonUtil;

import app.adapter.EmptyAwareRecyclerAdapter.RowClickListener;
import app.data.Row;
import app.image.ImageLoadHelper;
import app.main.MainActivity;

public class AttachmentItemView2 extends LinearLayout implements DelayBindRecyclerView.LazyItem {

    public ImageView thumbnail;
    public ImageView videoIcon;
    public ImageView deleteIcon;

    public Row rowData;
    public MainActivity activity;
    public RowClickListener deleteListener = null;

    @Override
    public void load() {
        // The delete icon is hidden when the row's SFSC flag is true and shown otherwise.
        deleteIcon.setVisibility(rowData.getBoolean("SFSC") ? GONE : VISIBLE);
        videoIcon.setVisibility( JsonUtil.isVideoExtension(rowData.getString(rowData.table.getFieldIndex("FileExtension"))) ? VISIBLE : GONE );
        // The thumbnail is requested at 70x80, and the video icon follows JsonUtil.isVideoExtension on FileExtension.
        ImageLoadHelper.load(activity, thumbnail, this.rowData, 70, 80, "small_bitmap");
    }

    @Override
    public void bindItem(int position, Row row, boolean isLoaded) {
        this.rowData = row;
        load();
    }

    @Override
    public boolean isLoaded() {
        // Always reports the item as not loaded; bindItem calls load on every bind in any case.
        return false;
    }
    public void notifyDelete(boolean confirmed)
    {
        // Nothing happens unless the caller passes true and a listener has been set, so a null
        // listener is tolerated.
        if( confirmed && deleteListener != null ) deleteListener.onRowClick(this.rowData);
    }
    public void setDeleteListener(RowClickListener listener)
    {
        deleteListener = listener;
    }

    public AttachmentItemView2(Context context) {
        super(context);
    }
    public static AttachmentItemView2 create(Context context, RowClickListener deleteListener)
    {
        // Builds a CameraPhotoItem and calls onFinishInflate by hand, because a view constructed
        // in code is never inflated. context must be a MainActivity, or the cast throws
        // ClassCastException.
        AttachmentItemView2 result = new CameraPhotoItem(context);
        result.onFinishInflate();
        result.activity = (MainActivity)context;
        result.setDeleteListener(deleteListener);
        return result;
    }

}
