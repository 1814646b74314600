/*
 * Shows a file thumbnail in a lazily bound recycler list. bindItem stores the row and calls load
 * at once, so isLoaded always reports true. load shows the video badge only for a video
 * FileExtension and loads a 70 by 70 small_bitmap image.
 */
package app.ui.list;

import android.content.Context;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;

import d.t.JsonUtil;

import app.data.Row;
import app.image.ImageLoadHelper;
import app.main.MainActivity;

public class FileItemView2 extends ConstraintLayout implements DelayBindRecyclerView.LazyItem {
    public ImageView imageView;
    public ImageView fileTypeIcon;
    public Row item;
    public MainActivity activity;

    public static FileItemView2 create(Context context) {
        // The view is created in code rather than from XML, so the framework never calls
        // onFinishInflate and create calls it by hand.
        FileItemView2 holder = new AgreementContractItemView2(context);
        holder.onFinishInflate();
        return holder;
    }

    public FileItemView2(Context context){
        super(context);
        // The context must be a MainActivity, or this cast throws.
        activity = ((MainActivity)context);
    }

    @Override
    public void bindItem(int i, Row item, boolean b) {
        this.item = item;
        load();
    }

    @Override
    public void load() {
        fileTypeIcon.setVisibility(JsonUtil.isVideoExtension(item.getString(item.table.getFieldIndex("FileExtension"))) ? VISIBLE : GONE);
        ImageLoadHelper.load(activity,imageView,item,70,70,"small_bitmap");
    }

    @Override
    public boolean isLoaded() {
        return true;
    }
}
