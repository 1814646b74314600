/*
 * Shows one tile of a photo strip in a lazily bound list. bindItem stores the position and row and
 * calls load at once. Position 0 is a fixed camera tile showing a drawable, with the thumbnail and
 * file-type icon hidden. Every other position loads the row's image at 70 by 70 into
 * placeholderImage and shows the file-type icon when FileExtension is a video extension.
 * notifyDelete reports the stored position to the delete listener.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.adapter.ProductAdapter;
import app.data.Row;
import app.image.ImageLoadHelper;
import app.main.MainActivity;

public class PhotoItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
    public ImageView placeholderImage;
    public ImageView fileTypeIcon;
    public ImageView thumbnailView;

    public int position;
    public Row row;
    public ProductAdapter.DeleteListener deleteListener;

    @Override
    public void load() {
        // Position 0 never reads row, so that slot may be bound with any row, including null.
        if (position == 0) {
            placeholderImage.setImageResource(R.drawable.camera_switch);
            thumbnailView.setVisibility(View.GONE);
            fileTypeIcon.setVisibility(View.GONE);
        } else {
            thumbnailView.setVisibility(View.VISIBLE);
            int height = 70;
            int width = 70;
            ImageLoadHelper.load(host, placeholderImage, row, width, height, "small_bitmap");
            fileTypeIcon.setVisibility(
                    JsonUtil.isVideoExtension(row.getString(row.table.getFieldIndex("FileExtension"))) ? View.VISIBLE : View.GONE
            );
        }
    }

    public static PhotoItemView create(Context context, ProductAdapter.DeleteListener deleteListener){
        final PhotoItemView v = new ContractImageItemView(context);
        v.onFinishInflate();
        v.setDeleteListener(deleteListener);
        return v;
    }

    public MainActivity host;

    public PhotoItemView(Context context) {
        super(context);
        // The context must be a MainActivity, otherwise this cast throws ClassCastException; load
        // later passes it to ImageLoadHelper.
        host = (MainActivity)context;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public void bindItem(int position, Row row, boolean flag) {
        this.row = row;
        this.position = position;

        load();


    }

    public void notifyDelete(boolean isReally){
        if(isReally && this.deleteListener!=null) {
            this.deleteListener.onDelete(position);
        }
    }

    public void setDeleteListener(ProductAdapter.DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }
}
